/*
 * Reports the device's hardware name. getHardware goes through getCpuInfo(String), which on its
 * first call builds a cached map. It reads the ro.hardware system property, and when that is
 * exactly qcom, the ro.hardware.chipname property. If the chipname is empty, it uses the OpenGL ES
 * renderer string from a throwaway EGL context. It then parses /proc/cpuinfo and keeps the
 * property-derived name only if the file had no Hardware line. getGraphicsInformation also fills
 * the public OpenGL strings and builds an error summary in EGLErrorStatus.
 */
package com.jaltalio.hlddz;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SystemInfo
{
    /**
     * Filled by getGraphicsInformation with the GL vendor, renderer and version strings; they stay
     * empty unless that method reached glGetString, which is only tried on the qcom path with an
     * empty chipname.
     */
    public static String OpenGLVendor = "";
    public static String OpenGLDevice = "";
    public static String OpenGLDriver = "";
	/**
	 * Starts as UNSET; getGraphicsInformation resets it at its start and appends one entry per
	 * failing step, ending with a completion or gl error entry.
	 */
	private static String EGLErrorStatus = "UNSET";
	private static String s_logTag = "SystemInfo";
	
	/**
	 * Parses /proc/cpuinfo into a map. Lines inside a processor block get keys prefixed with its
	 * number, so "BogoMIPS : 38.40" after "processor : 1" becomes key "1:BogoMIPS", while lines
	 * after a blank line keep bare keys like "Hardware". A missing file gives an empty map; a read
	 * error gives a partial map without processorCount.
	 */
	private static Map<String, String> getCpuInfo()
	{
		Map<String, String> output = new HashMap<String, String>();
		File f = new File("/proc/cpuinfo");
		
		if(f.exists())
		{
			BufferedReader br = null;
			try
			{
			    br = new BufferedReader(new FileReader(f));
			    String line;
				int procNum = 0;
				// Index of the processor block being read, -1 when outside one
				int curProc = -1;
				
			    while((line = br.readLine()) != null)
			    {
			    	// Lines of zero or one character count as blank and end the current processor
			    	// block.
			    	if(line.length() > 1)
			    	{
						// A line whose value is empty splits into one part and is skipped; if the
						// value itself contains ": ", only the text up to it is kept.
						String[] keyValue = line.split(": ");
						if(keyValue.length > 1)
						{
							// All lines enter the map, except processor lines, which are counted
							boolean addToMap = true;
							keyValue[0] = keyValue[0].trim();
							keyValue[1] = keyValue[1].trim();
		
							if(keyValue[0].equals("processor"))
							{
								addToMap = false;
								try {
									curProc = Integer.parseInt(keyValue[1]);
									if(curProc > procNum)
										procNum = curProc;
								} catch (NumberFormatException e ) {
									// A non-numeric processor value leaves the following lines
									// unprefixed, as if outside any block.
									curProc = -1;
								}
							}
							
							if(addToMap)
							{
								String key = (curProc == -1 ? "" : curProc + ":") + keyValue[0];
								output.put(key, keyValue[1]);
							}
						}
					}
				    else
				    {
				    	// A blank line ends the current processor block
				    	curProc = -1;
				    }
			    }
			    // Highest processor number plus one, so processors 0 to 7 give 8; a file with no
			    // processor lines still gives 1.
			    output.put("processorCount", Integer.toString(procNum+1));
			}
			catch (IOException ex) 
			{
				Log.e(s_logTag, "failed to read /proc/cpuinfo: " + ex);
			}
			
			// Closing after the try releases the reader even when reading failed; an error on
			// close is ignored.
			if(br != null)
			{
				try
				{
					br.close();
				}
				catch(IOException ex)
				{}
			}
		}
		else
		{
			Log.e(s_logTag, "failed to open /proc/cpuinfo!");
		}
		
		return output;
	}
	
	/**
	 * Returns a system property's value or an empty string. It first calls
	 * android.os.SystemProperties.get through reflection; only if that throws does it run
	 * /system/bin/getprop with the name and take the first output line, with stderr merged into
	 * that output.
	 */
	private static String getProp(String property)
	{
		String propValue = "";
		try
		{
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			Method get = systemProperties.getMethod("get", String.class);
			Object[] params = new Object[1];
			params[0] = property;
			String tempValue = (String)get.invoke(null, params);
			// A null result keeps the empty string and does not trigger the getprop fallback.
			if(tempValue != null)
			{
				propValue = tempValue;
			}
		}
		catch(Exception ex)
		{
		    BufferedReader bufferedReader = null;
		    Process process = null;
		    try
		    {
		        ProcessBuilder processBuilder = new ProcessBuilder();
		        processBuilder.command("/system/bin/getprop", property);
		        processBuilder.redirectErrorStream(true);
		        process = processBuilder.start();
		        InputStream input = process.getInputStream();
		        bufferedReader = new BufferedReader(new InputStreamReader(input));
		        String tempValue = bufferedReader.readLine();
		        if (tempValue != null) {
		            propValue = tempValue;
		        }
		    }
		    catch (Exception e)
		    {
		        Log.i(s_logTag, "Unable to use getprop: " + e);
		    }

		    if(bufferedReader != null)
		    {
		    	try
		    	{
		    		bufferedReader.close();
		    	}
		    	catch(IOException e)
		    	{}
		    }
		    
		    // The child process is destroyed whether or not a line was read.
		    if (process != null) {
		        process.destroy();
		    }
		}
		
		return propValue;
	}
	
	/**
	 * Built on the first getCpuInfo(String) call and reused on every later one; nothing in this
	 * class rebuilds it.
	 */
	private static Map<String, String> cpuInfo = null;
	
	private static String getCpuInfo(String key)
	{
		if(cpuInfo == null)
		{
			String qualcommPropRocHardware = "ro.hardware";
			String qualcommPropRocHardwareChipname = "ro.hardware.chipname";
			String hardware = getProp(qualcommPropRocHardware);
			Log.i(s_logTag, qualcommPropRocHardware + ": " + hardware);
			
			if(! hardware.equals("qcom"))
			{
			 	Log.i(s_logTag, "No qcom");
			}
			else
			{
			 	hardware = getProp(qualcommPropRocHardwareChipname);
			 	Log.i(s_logTag, qualcommPropRocHardwareChipname + ": " + hardware);
				
			 	if(hardware.isEmpty())
			 	{
				 	// Needs API 17 or later to set OpenGLDevice; below that it keeps its earlier
				 	// value, empty by default, so hardware becomes empty.
				 	getGraphicsInformation();	// Openglinit
					hardware = OpenGLDevice;
				 	Log.i(s_logTag, "Get from gles20: " + OpenGLDevice);
			 	}
			}
	
			cpuInfo = getCpuInfo();
			// The file's own Hardware line wins; the property-derived name is only a fallback
			// stored under the same key.
			if(! cpuInfo.containsKey("Hardware"))
			{
				cpuInfo.put("Hardware", hardware);
			}
		}
		
		// Keys from processor blocks carry a number prefix, so callers ask for "0:BogoMIPS", not
		// "BogoMIPS"; an absent key logs an error and returns an empty string.
		if(cpuInfo.containsKey(key))
		{
			return cpuInfo.get(key);
		}
		Log.e(s_logTag, "Cant get cpu info.");
		return "";
	}
	
	public static String getHardware()
	{
		return getCpuInfo("Hardware");
	}
	
	/**
	 * Creates an 8x8 pbuffer surface and an OpenGL ES 2 context on the default display, makes them
	 * current on the calling thread, reads vendor, renderer and version, then unbinds and destroys
	 * everything. Apart from config selection, failed steps are only recorded in EGLErrorStatus
	 * and the later steps still run.
	 */
	private static void getGraphicsInformation()
	{
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) 
        {
		 	Log.e(s_logTag, "No support lower sdk.");
	    }
	    else
	    {
    		final int EGL_OPENGL_ES3_BIT_KHR = 0x0040;
    		// Fixed at 2, so the ES3 renderable bit is not requested; the same value sets the
    		// context client version below.
    		int l_requestedVersion = 2;
    		
    		int error = EGL14.eglGetError();
    		// Resets the status, recording any error left over from earlier EGL calls on this
    		// thread.
    		EGLErrorStatus = (error == EGL14.EGL_SUCCESS) ? "" : "InitialEGLError = " + error + " ";
    		
    		EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    		if(display == EGL14.EGL_NO_DISPLAY)
    		{	
    			int value = EGL14.eglGetError();
    			EGLErrorStatus += "eglGetDisplay = "+value+" ";
    		}

    		// Initialize the display
    		int[] version = new int[2];
    		if(!EGL14.eglInitialize(display, version, 0, version, 1))
    		{
    			int value = EGL14.eglGetError();
    			EGLErrorStatus += "eglInitialize = "+value+" ";
    		}

    		// A buffer size of 0 sets no minimum on total color bits.
    		int bpp = 0;
    		int surfaceType = EGL14.EGL_PBUFFER_BIT;

    		// Create config
    		int[] configAttribs = new int[]{EGL14.EGL_COLOR_BUFFER_TYPE, 
    										EGL14.EGL_RGB_BUFFER, 
    										EGL14.EGL_BUFFER_SIZE, 
    										bpp,
    										EGL14.EGL_RENDERABLE_TYPE, 
    										l_requestedVersion == 3 ? EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT,
    										EGL14.EGL_SURFACE_TYPE, 
    										surfaceType, 
    										EGL14.EGL_NONE};
    		
    		EGLConfig[] chosenConfig = new EGLConfig[1];
    		int[] numConfig = new int[1];
    		EGL14.eglChooseConfig(display, configAttribs, 0, chosenConfig, 0, 1, numConfig, 0);

    		// With no config nothing but the display has been set up, so it is terminated and the
    		// method returns, leaving the OpenGL strings unchanged.
    		if(numConfig[0] == 0)
    		{
				int value = EGL14.eglGetError();
				EGLErrorStatus += "eglChooseConfig = "+value+" ";
    			Log.e(s_logTag, "Did not find an EGL config");
    			EGL14.eglTerminate(display);
    			return;
    		}

    		// Create surface
    		EGLSurface surface = null;

    		switch(surfaceType)
    		{
    		case EGL14.EGL_PBUFFER_BIT:
    			int[] surfaceAttribs = new int[]{EGL14.EGL_WIDTH, 
    											 8,
    											 EGL14.EGL_HEIGHT, 
    											 8, 
    											 EGL14.EGL_NONE};
    			surface = EGL14.eglCreatePbufferSurface(display, chosenConfig[0], surfaceAttribs, 0);
    			break;
    		}

    		if(surface == EGL14.EGL_NO_SURFACE)
    		{
				int value = EGL14.eglGetError();
				EGLErrorStatus += "eglCreatePbufferSurface = "+value+" ";
    		}

    		// Create the context
    		int[] contextAttribs = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 
    										 l_requestedVersion, 
    										 EGL14.EGL_NONE};
    		EGLContext context = EGL14.eglCreateContext(display, chosenConfig[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
    		if(context == EGL14.EGL_NO_CONTEXT)
    		{
				int value = EGL14.eglGetError();
				EGLErrorStatus += "eglCreateContext = "+value+" ";
    		}

    		// Bind context to the current thread
    		if(!EGL14.eglMakeCurrent(display, surface, surface, context))
    		{
				int value = EGL14.eglGetError();
				EGLErrorStatus += "eglMakeCurrent = "+value+" ";
    		}

    		// Get versions
    		GLES20.glGetString(GLES20.GL_EXTENSIONS);
    		OpenGLVendor = GLES20.glGetString(GLES20.GL_VENDOR);
    		OpenGLDevice = GLES20.glGetString(GLES20.GL_RENDERER);
    		OpenGLDriver = GLES20.glGetString(GLES20.GL_VERSION);
    		// Without a current context glGetString gives null; the strings are then left empty.
    		if(OpenGLVendor == null) OpenGLVendor = "";
    		if(OpenGLDevice == null) OpenGLDevice = "";
    		if(OpenGLDriver == null) OpenGLDriver = "";

    		OpenGLDriver.contains("OpenGL ES 3.");
    		
    		int glError = GLES20.glGetError();
    		EGLErrorStatus += (glError == GLES20.GL_NO_ERROR ? "getGraphicsInformation completed. " : "gl error = " + glError);
    		
    		// Release opengl resources
    		EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT); 
    		// The context was unbound just above, so the surface and context are freed now rather
    		// than when they stop being current; eglTerminate then releases the display.
    		EGL14.eglDestroySurface(display, surface);
    		EGL14.eglDestroyContext(display, context);
    		EGL14.eglTerminate(display);
	    }
	}
}
