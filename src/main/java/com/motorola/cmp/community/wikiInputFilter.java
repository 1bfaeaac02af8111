package com.motorola.cmp.community;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * InputFilter class implements 1) filter out new line and tab character, 2) maintain the
 * source Spanned formatting, for entry into EditText on this end.
 */
public class wikiInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		// Newline, carriage return and tab are all stripped. For example, "a\tb\n" becomes "ab".
		String strOut=source.toString().replace("\n","");
		strOut=strOut.replace("\r","");
		strOut = strOut.replace("\t", "");
        CharSequence cf = strOut;
		// Styled input keeps its spans on the stripped copy. Plain input is returned as a plain
		// string.
		if (source instanceof Spanned) {
			SpannableStringBuilder sp = new SpannableStringBuilder(source);
			for (int i = sp.length() - 1; i >= 0; i--) {
				char c = sp.charAt(i);
				if (c == '\n' || c == '\r' || c == '\t') {
					sp.delete(i, i + 1);
				}
			}
			return sp;
		}

		return cf;
	}

}
