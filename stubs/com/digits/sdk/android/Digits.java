// Stand-in for the Digits kit (com.digits.sdk.android), phone sign-in by SMS. It is not rebuilt.
package com.digits.sdk.android;

import io.fabric.sdk.android.Kit;

public class Digits extends Kit {
}
