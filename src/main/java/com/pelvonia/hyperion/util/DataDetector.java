package com.pelvonia.hyperion.util;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

public class DataDetector {

	public static class Result {
		public int type;
	}

	public static class DateResult extends Result {
		public long date;
		public int duration;
	}

	public static class AddressResult extends Result {
		public String address;
	}

	public static class LocationResult extends Result {
		public String location;
	}

	public static void initialize(Resources aResources) {
	}

	public static List<Result> parse(String aText, int aTypes) {
		return new ArrayList<Result>();
	}
}
