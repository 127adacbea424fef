/*
 * Callback interface with one method, OnMoviePlayOver, taking and returning nothing.
 */
package com.jaltalio.hlddz;

public interface IMoviePlayOverCallback
{
	public void OnMoviePlayOver();
}
