/*
 * Shows the new-signup layout as its content and does no other setup beyond BaseActivity.
 */
package com.calbevex.hookup.activities;

import android.os.Bundle;

import com.calbevex.hookup.R;

public class NewLoginActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

	    setContentView(R.layout.activity_new_signup);
    }
}
