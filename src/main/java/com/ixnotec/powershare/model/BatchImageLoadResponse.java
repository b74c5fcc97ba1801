/*
 * One downloaded image of a series: the series index, the image's place in it and the bitmap.
 */
package com.ixnotec.powershare.model;

import android.graphics.Bitmap;

public class BatchImageLoadResponse extends BasicResponse
{
	public int series;
	public int sequence;
	public Bitmap image;
}
