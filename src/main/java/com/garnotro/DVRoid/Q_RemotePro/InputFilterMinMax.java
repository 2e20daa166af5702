/*
 * Keeps a numeric text field within min..max: filter builds the text the edit would leave and
 * returns null to let the edit through, or an empty string to cancel it.
 */
package com.garnotro.DVRoid.Q_RemotePro;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the whole resulting text is a number from min to max.
 */
public class InputFilterMinMax implements InputFilter {
	private int min;
	private int max;

	public InputFilterMinMax(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// The prefix before dstart, the new characters, then the suffix from dend; e.g. dest "12"
		// with "3" typed at the end gives "123".
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		// An emptied field is allowed, so the last digit can be deleted.
		if (result.length() == 0)
			return null;
		try {
			// Text that isn't an int, such as a lone "-" or a value past int range, throws and is
			// rejected.
			int value = Integer.parseInt(result);
			if (value >= min && value <= max)
				return null;
		} catch (NumberFormatException e) {
		}
		return "";
	}
}
