/*
 * Checks the select boxes that FormUtil builds for web forms: one from a list of Option values
 * with the form's current value selected, and fixed boxes of hours and minutes. option makes an
 * Option whose value and label never change.
 */
package com.dalralin.backup.server.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalralin.util.web.util.Option;
import com.dalralin.util.web.util.Parameters;
import com.dalralin.util.web.util.SelectBox;

import java.util.Arrays;

import org.junit.Test;

public class FormUtilTest {

	static Option option(final String value, final String label) {
		return new Option() {
			public String getValue() {
				return value;
			}

			public String getLabel() {
				return label;
			}
		};
	}

	@Test
	public void boxOfOptionsSelectsTheFormsValue() {
		Parameters form = new Parameters();
		form.setString("hostID", "h2");
		SelectBox box = FormUtil.makeSelectBox(form, Arrays.asList(option("h1", "alpha"), option("h2", "beta")),
				"hostID");

		assertEquals("hostID", box.getName());
		assertEquals(2, box.getOptions().size());
		assertEquals("h2", box.getSelected());
		// A form without the field and a null option list give a box with nothing selected.
		assertNull(FormUtil.makeSelectBox(new Parameters(), null, "hostID").getSelected());
	}

	@Test
	public void timeBoxesListTheHoursAndMinutes() {
		SelectBox hours = FormUtil.makeHourSelectBox("startHour", true);
		// Hour values run 00 to 23 as two digits; with the 12-hour flag, 00 is labelled 12 AM and
		// 13 is labelled 1 PM, and without it the label of 13 is 13 itself.
		assertEquals(24, hours.getOptions().size());
		assertEquals("00", hours.getOptions().get(0).getValue());
		assertEquals("12 AM", hours.getOptions().get(0).getLabel());
		assertEquals("1 PM", hours.getOptions().get(13).getLabel());
		assertEquals("13", FormUtil.makeHourSelectBox("endHour", false).getOptions().get(13).getLabel());
		// The range 0 to 59 is inclusive, giving 60 options, with values padded to two digits, so
		// the sixth is 05.
		SelectBox minutes = FormUtil.makeMinuteSelectBox("startMinute", 0, 59, "00");
		assertEquals(60, minutes.getOptions().size());
		assertEquals("05", minutes.getOptions().get(5).getValue());
	}
}
