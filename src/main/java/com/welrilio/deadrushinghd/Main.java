/*
 * Inherits all of MainActivity's behavior unchanged and adds nothing of its own.
 */
package com.welrilio.deadrushinghd;

import com.example.android.market.licensing.MainActivity;

public class Main extends MainActivity
{
}
