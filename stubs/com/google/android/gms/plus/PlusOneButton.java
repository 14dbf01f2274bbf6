/* Stand-in for Google+'s +1 button (a sign-in service, not rebuilt): a plain button that is enabled once initialised. */
package com.google.android.gms.plus;

import android.content.Context;
import android.widget.Button;

public class PlusOneButton extends Button
{
	public PlusOneButton(Context context)
	{
		super(context);
		setText("+1");
		setEnabled(false);
	}

	public void setAnnotation(int annotation)
	{
	}

	public void setSize(int size)
	{
	}

	public void initialize(String url, int activityRequestCode)
	{
		setContentDescription(url);
		setEnabled(url != null);
	}
}
