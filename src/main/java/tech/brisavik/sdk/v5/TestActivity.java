/*
 * Declares an Android Activity subclass with no members, inheriting all behaviour unchanged.
 */
package tech.brisavik.sdk.v5;

import android.app.Activity;

public class TestActivity extends Activity {
}
