// Page side of the game bridge: the page calls WxGameJsCoreBridge.invoke(name, params, callback),
// which reaches the game through the WxGameJsBridge interface; the game answers through
// invokeCallbackHandler(id, result) and pushes its messages through messageHandler(message),
// which hands each message to the listeners added with on(type, listener) ("*" hears every type).
(function () {
  if (window.WxGameJsCoreBridge) {
    return;
  }
  var callbacks = {};
  var listeners = {};
  var nextId = 1;
  function emit(type, message) {
    (listeners[type] || []).forEach(function (listener) { listener(message); });
  }
  window.WxGameJsCoreBridge = {
    invoke: function (name, params, callback) {
      var id = nextId++;
      if (callback) {
        callbacks[id] = callback;
      }
      WxGameJsBridge.invokeHandler(name, JSON.stringify(params || {}), id);
    },
    invokeCallbackHandler: function (id, result) {
      var callback = callbacks[id];
      delete callbacks[id];
      if (callback) {
        callback(result);
      }
    },
    messageHandler: function (message) {
      emit(message && message.type, message);
      emit('*', message);
    },
    on: function (type, listener) {
      (listeners[type] = listeners[type] || []).push(listener);
    }
  };
  document.dispatchEvent(new Event('WxGameJsCoreBridgeReady'));
})();
