/*
 * Declares an activity that adds nothing to what BaseActivity provides.
 */
package com.calbevex.hookup.activities;

public class SetupProfileActivity extends BaseActivity {
}
