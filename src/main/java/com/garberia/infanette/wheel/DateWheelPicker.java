/*
 * Drives three linked wheels (year, month and day) that edit a yyyy-MM-dd date shown in a
 * TextView. The constructor reads the starting date from that TextView and limits the year range
 * to the span from eighteen years ago up to the current year. It then calls initWheels, which
 * builds the adapters and listeners. Each wheel's listener refits the day wheel to the length of
 * the chosen month, moves selections after today back toward today when the current year is
 * chosen, and writes formatDate back to the TextView. Wheel positions are 0-based indexes, turned
 * into values by adding minYear or 1.
 */
package com.garberia.infanette.wheel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.garberia.infanette.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateWheelPicker {
	/**
	 * Both year bounds are replaced in the constructor; the year wheel's index 0 is minYear, so
	 * every year value is index + minYear.
	 */
	private int minYear = 1950;
	private int maxYear = 2100;
	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;

	private View view;
	/**
	 * Starting date parsed from the TextView; month keeps Calendar's 0-based month while day is
	 * the 1-based day of month.
	 */
	int year;// 年
	int month;// 月
	int day;// 日
	private Activity activity;
	private TextView textView;

	public DateWheelPicker(Activity ac, View picker, TextView textView) {
		this.activity = ac;
		this.textView = textView;
		this.view = picker;
		System.out.println("tvBP.getText().toString().."
				+ textView.getText().toString());
		// Must run before initWheels, which positions the wheels from year, month and day; the
		// text is read with the yyyy-MM-dd pattern.
		parseDate(textView.getText().toString());
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, 0);
		maxYear = c.get(Calendar.YEAR);
		// Eighteen years back from the current year; the year adapter spans exactly minYear to
		// maxYear.
		c.add(Calendar.YEAR, -18);
		minYear = c.get(Calendar.YEAR);
		initWheels(year, month, day);
	}

	@SuppressLint("SimpleDateFormat")
	private void parseDate(String text) {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = dateFormat.parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		c.setTime(date);
		year = c.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so a text month of 07 gives 6, which initWheels uses directly
		// as the month wheel index.
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DATE);
	}

	public void initWheels(int year, int month, int day) {
		// Month numbers with 31 and with 30 days, kept as strings and matched against
		// String.valueOf(index + 1); February is the only month in neither list, and its length
		// comes from the leap-year test.
		final String[] mPicOneItemsTh = { "1", "3", "5", "7", "8", "10", "12" };
		final String[] mPicOneItemsFo = { "4", "6", "9", "11" };
		final List<String> list_big = Arrays.asList(mPicOneItemsTh);
		final List<String> list_little = Arrays.asList(mPicOneItemsFo);

		yearWheel = (WheelView) view.findViewById(R.id.add_user_y);
		monthWheel = (WheelView) view.findViewById(R.id.add_user_m);
		dayWheel = (WheelView) view.findViewById(R.id.add_user_d);
		// Today's date, fixed when the wheels are built; currentMonth and currentDay are 1-based,
		// so they are compared with wheel index + 1.
		Calendar c = Calendar.getInstance();
		final int currentYear = c.get(Calendar.YEAR);
		final int currentMonth = c.get(Calendar.MONTH) + 1;
		final int currentDay = c.get(Calendar.DAY_OF_MONTH);

		// 添加"年"监听
		OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Past years only refit the day wheel and show the date. In the current year, a
				// month or day after today is pulled back before the text is set: the day goes to
				// the day before today and the month to the current month. A later year is put
				// back to the current year.
				int year_num = newValue + minYear;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (year_num < currentYear) {
					if (list_big.contains(String.valueOf(monthWheel
							.getCurrentItem() + 1))) {
						dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
					} else if (list_little.contains(String.valueOf(monthWheel
							.getCurrentItem() + 1))) {
						dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
					} else {
						// Leap rule: divisible by 4 but not by 100, or divisible by 400, so 2000
						// gets 29 days and 1900 gets 28.
						if ((year_num % 4 == 0 && year_num % 100 != 0)
								|| year_num % 400 == 0)
							dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
						else {
							dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
							// Common February: the 29th becomes index 27, the 28th.
							if (dayWheel.getCurrentItem() + 1 >= 28)
								dayWheel.setCurrentItem(27);
						}
					}
					textView.setText(formatDate());
				} else if (year_num == currentYear) {
					if (monthWheel.getCurrentItem() + 1 < currentMonth) {
						textView.setText(formatDate());
					} else if (monthWheel.getCurrentItem() + 1 == currentMonth) {
						if (list_big.contains(String.valueOf(monthWheel
								.getCurrentItem() + 1))) {
							dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
						} else if (list_little.contains(String
								.valueOf(monthWheel.getCurrentItem() + 1))) {
							dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
						} else {
							if ((year_num % 4 == 0 && year_num % 100 != 0)
									|| year_num % 400 == 0)
								dayWheel.setAdapter(new NumericWheelAdapter(1,
										29));
							else
								dayWheel.setAdapter(new NumericWheelAdapter(1,
										28));
						}
						// Example with today the 15th: index 13 (the 14th) is before today and is
						// shown as is. Index 14 (today) moves to index 13 and is shown. Index 15
						// onward also moves to 13 but leaves the text unchanged.
						if (dayWheel.getCurrentItem() + 1 < currentDay)
							textView.setText(formatDate());
						else if (dayWheel.getCurrentItem() + 1 == currentDay) {
							// Index currentDay - 1 is today, so currentDay - 2 is the day before
							// it; on the first of the month the day stays at today.
							dayWheel.setCurrentItem(Math.max(currentDay - 2, 0));
							textView.setText(formatDate());
						} else {
							dayWheel.setCurrentItem(Math.max(currentDay - 2, 0));
						}
					} else {
						if (dayWheel.getCurrentItem() + 1 < currentDay)
							textView.setText(formatDate());
						else if (dayWheel.getCurrentItem() + 1 == currentDay) {
							dayWheel.setCurrentItem(Math.max(currentDay - 2, 0));
							textView.setText(formatDate());
						} else {
							dayWheel.setCurrentItem(Math.max(currentDay - 2, 0));
						}
						// A later month in the current year is reset to the current month after
						// the day has been adjusted.
						monthWheel.setCurrentItem(currentMonth - 1);
					}
				} else {
					// A year after the current one is put back to the current year's index.
					yearWheel.setCurrentItem(currentYear - minYear);
				}
			}
		};
		// 添加"月"监听
		OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// After refitting the day wheel to the new month, a day at or past the month's
				// last day is set to the last index; for example, the 31st (index 30) becomes
				// index 29 when switching to a 30-day month.
				int month_num = newValue + 1;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (yearWheel.getCurrentItem() + minYear < currentYear) {

					if (list_big.contains(String.valueOf(month_num))) {
						dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
						if (dayWheel.getCurrentItem() + 1 >= 31) {
							dayWheel.setCurrentItem(30);
						}
					} else if (list_little.contains(String.valueOf(month_num))) {
						dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
						if (dayWheel.getCurrentItem() + 1 >= 30) {
							dayWheel.setCurrentItem(29);
						}
					} else {
						// Same leap rule as the year listener, applied to the year read back from
						// the wheel as index + minYear.
						if (((yearWheel.getCurrentItem() + minYear) % 4 == 0 && (yearWheel.getCurrentItem() + minYear) % 100 != 0)
								|| (yearWheel.getCurrentItem() + minYear) % 400 == 0) {
							dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
							if (dayWheel.getCurrentItem() + 1 >= 29)
								dayWheel.setCurrentItem(28);
						} else {
							dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
							if (dayWheel.getCurrentItem() + 1 >= 28)
								dayWheel.setCurrentItem(27);
						}
					}
					textView.setText(formatDate());
				} else if ((yearWheel.getCurrentItem() + minYear) == currentYear) {
					if (month_num < currentMonth) {
						if (list_big.contains(String.valueOf(month_num))) {
							dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
							if (dayWheel.getCurrentItem() + 1 >= 31) {
								dayWheel.setCurrentItem(30);
							}
						} else if (list_little.contains(String
								.valueOf(month_num))) {
							dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
							if (dayWheel.getCurrentItem() + 1 >= 30) {
								dayWheel.setCurrentItem(29);
							}
						} else {
							if (((yearWheel.getCurrentItem() + minYear) % 4 == 0 && (yearWheel
									.getCurrentItem() + minYear) % 100 != 0)
									|| (yearWheel.getCurrentItem() + minYear) % 400 == 0) {
								dayWheel.setAdapter(new NumericWheelAdapter(1,
										29));
								if (dayWheel.getCurrentItem() + 1 >= 29)
									dayWheel.setCurrentItem(28);
							} else {
								dayWheel.setAdapter(new NumericWheelAdapter(1,
										28));
								if (dayWheel.getCurrentItem() + 1 >= 28)
									dayWheel.setCurrentItem(27);
							}
						}
						textView.setText(formatDate());
					} else if (month_num == currentMonth) {
						if (list_big.contains(String.valueOf(month_num))) {
							dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
							if (dayWheel.getCurrentItem() + 1 >= 31) {
								dayWheel.setCurrentItem(30);
							}
							Log.e("MyWheel", "选择的日子 list_big");
						} else if (list_little.contains(String
								.valueOf(month_num))) {
							Log.e("MyWheel", "选择的日子 list_little");
							dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
							if (dayWheel.getCurrentItem() + 1 >= 30) {
								dayWheel.setCurrentItem(29);
							}
						} else {
							if (((yearWheel.getCurrentItem() + minYear) % 4 == 0 && (yearWheel
									.getCurrentItem() + minYear) % 100 != 0)
									|| (yearWheel.getCurrentItem() + minYear) % 400 == 0) {
								dayWheel.setAdapter(new NumericWheelAdapter(1,
										29));
								if (dayWheel.getCurrentItem() + 1 >= 29)
									dayWheel.setCurrentItem(28);
								Log.e("MyWheel", "选择的日子 1");
							} else {
								dayWheel.setAdapter(new NumericWheelAdapter(1,
										28));
								if (dayWheel.getCurrentItem() + 1 >= 28)
									dayWheel.setCurrentItem(27);
								Log.e("MyWheel", "选择的日子 2");
							}
						}
						// A day after today moves back to today, as on the day wheel.
						if (dayWheel.getCurrentItem() + 1 > currentDay) {
							dayWheel.setCurrentItem(currentDay - 1);
						}
						textView.setText(formatDate());
					} else {
						Log.e("MyWheel", "选择的日子 3" + currentDay);
						// In the current year, a month past today's is moved back to the current
						// month, with the day set just before today (today on the first).
						monthWheel.setCurrentItem(currentMonth - 1);
						dayWheel.setCurrentItem(Math.max(currentDay - 2, 0));
						textView.setText(formatDate());
					}
				}
			}
		};
		// 添加"日"监听
		OnWheelChangedListener wheelListener_day = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// newValue is the new 0-based day index. Past years accept any day. In the current
				// month it is compared with the 1-based currentDay, so with today the 15th, index
				// 14 (today) is shown, index 15 moves to 14 and is shown, and index 16 onward
				// moves to 14 without updating the text.
				if (yearWheel.getCurrentItem() + minYear < currentYear) {

					dayWheel.setCurrentItem(newValue);
					textView.setText(formatDate());

				} else if (yearWheel.getCurrentItem() + minYear == currentYear) {

					// Earlier months of the current year allow any day and just show the date.
					if (monthWheel.getCurrentItem() + 1 < currentMonth) {
						textView.setText(formatDate());
					} else if (monthWheel.getCurrentItem() + 1 == currentMonth) {
						System.out.println("newValue.." + newValue);
						System.out.println("nowday.." + currentDay);
						if (newValue < currentDay) {
							textView.setText(formatDate());
						} else if (newValue == currentDay) {
							dayWheel.setCurrentItem(currentDay - 1);
							textView.setText(formatDate());
						} else {
							dayWheel.setCurrentItem(currentDay - 1);
						}
					}
				} else {
					// A year after the current one resets the day to today's index and shows the
					// date.
					dayWheel.setCurrentItem(currentDay - 1);
					textView.setText(formatDate());
				}
			}
		};
		// 设置年
		yearWheel.setAdapter(new NumericWheelAdapter(minYear, maxYear));// 设置"年"的显示数据
		yearWheel.setCyclic(false);// 不循环滚动
		yearWheel.setLabel("年");// 添加文字
		// Converts the parsed year to its wheel index; a year equal to minYear + 3 sits at index
		// 3.
		yearWheel.setCurrentItem(year - minYear);// 初始化时显示的数据

		// 设置月
		monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
		monthWheel.setCyclic(true);
		monthWheel.setLabel("月");
		// month is already 0-based, so it is used directly as the index.
		monthWheel.setCurrentItem(month);
		// 设置日
		dayWheel.setCyclic(true);
		// 判断大小月及是否闰年,用来确定"日"的数据
		if (list_big.contains(String.valueOf(month + 1))) {
			// The initial day count follows the starting month and year, using the same 31/30/leap
			// rules the listeners use.
			dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (list_little.contains(String.valueOf(month + 1))) {
			dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
				dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
			else
				dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
		}

		dayWheel.setLabel("日");
		// day is 1-based, so the 5th is index 4.
		dayWheel.setCurrentItem(day - 1);

		// Listeners are registered only after every wheel has its adapter and starting position,
		// so the setup calls above run with no listener attached.
		yearWheel.addChangingListener(wheelListener_year);
		monthWheel.addChangingListener(wheelListener_month);
		dayWheel.addChangingListener(wheelListener_day);
	}

	/**
	 * 小于10 即为单数 前面补零
	 * 
	 * @param n
	 * @return 双数
	 */
	public static String twoDigits(int n) {
		// Values up to 9 get a leading zero: 7 gives "07", while 12 stays "12".
		return (n > 9) ? (n + "") : ("0" + n);
	}

	/**
	 * 日期格式化 yyyy-mm-dd （2000-07-26）
	 * 
	 * @return 当前滚轮的日期
	 */
	public String formatDate() {
		StringBuffer strbuf = new StringBuffer();
		// Each part is an index plus an offset: month index 6 prints as 07 and day index 25 as 26,
		// and the year is index + minYear.
		strbuf.append(yearWheel.getCurrentItem() + minYear).append("-")
				.append(twoDigits(monthWheel.getCurrentItem() + 1))
				.append("-")
				.append(twoDigits(dayWheel.getCurrentItem() + 1));
		return strbuf.toString();
	}
}
