/*
 * An activity with no behaviour beyond what BaseActivity provides.
 */
package com.calbevex.hookup.activities;

public class NewIntroActivity extends com.calbevex.hookup.activities.BaseActivity
{
}
