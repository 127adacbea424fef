/*
 * Declares a FileProvider subclass that adds nothing; all behavior is inherited.
 */
package com.jaltalio.hlddz;

import android.support.v4.content.FileProvider;

public class HlddzFileProvider extends FileProvider
{
}
