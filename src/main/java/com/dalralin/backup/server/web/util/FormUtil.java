package com.dalralin.backup.server.web.util;

import com.dalralin.util.web.util.Option;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 *  Builds the select boxes of the forms.
 */
public class FormUtil {

	/**
	 *  A box of the given options (each an Option: its value and label), with the value the page's
	 *  values hold under the box's name selected; null options give an empty box.
	 */
	public static SelectBox makeSelectBox(Map<String, ?> values, Collection options, String name) {
		SelectBox box = new SelectBox(name);
		if (options != null) {
			for (Iterator it = options.iterator(); it.hasNext();) {
				// Each element must be an Option; any other element fails the cast with a
				// ClassCastException.
				Option option = (Option) it.next();
				box.add(new SelectOption(option.getValue(), option.getLabel()));
			}
		}
		// The selection is matched by the value's toString, so a number held in the page's values
		// selects the option whose value is its digits.
		Object selected = values == null ? null : values.get(name);
		if (selected != null) {
			box.setSelected(selected.toString());
		}
		return box;
	}

	/**
	 *  A box of the hours of a day: values "00" to "23", labelled the same or, in twelve-hour
	 *  form, "12 AM" to "11 PM".
	 */
	public static SelectBox makeHourSelectBox(String name, boolean twelveHour) {
		SelectBox box = new SelectBox(name);
		for (int hour = 0; hour < 24; hour++) {
			String value = String.format("%02d", hour);
			// Worked: hour 0 gives (0+11)%12+1 = 12, "12 AM"; hour 12 gives 12, "12 PM"; hour 13
			// gives 1, "1 PM".
			String label = twelveHour ? ((hour + 11) % 12 + 1) + (hour < 12 ? " AM" : " PM") : value;
			box.add(new SelectOption(value, label));
		}
		return box;
	}

	/**
	 *  A box of the minutes from first to last, each value and label written with the given
	 *  number pattern (see DecimalFormat).
	 */
	public static SelectBox makeMinuteSelectBox(String name, int first, int last, String pattern) {
		SelectBox box = new SelectBox(name);
		DecimalFormat format = new DecimalFormat(pattern);
		// If first is greater than last, the box is empty. With the pattern "00", minute 5 is
		// written "05".
		for (int minute = first; minute <= last; minute++) {
			String value = format.format(minute);
			box.add(new SelectOption(value, value));
		}
		return box;
	}
}
