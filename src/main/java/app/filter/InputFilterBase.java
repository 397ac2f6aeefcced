/*
 * Empty abstract base for the app's input filters.
 */
package app.filter;

import android.text.InputFilter;

public abstract class InputFilterBase implements InputFilter {

}
