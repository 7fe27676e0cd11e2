/*
 * Turns free-form coordinate text into a GeoPoint. parse first normalises the text: it uppercases
 * it, maps O to E and turns commas into points. It then tries three regex-based formats in a fixed
 * order (decimal degrees, degrees with decimal minutes, then degrees-minutes-seconds) and returns
 * the first match, or null if nothing matches. The three parsers are built on first use and then
 * shared in a static array.
 */
package app.route;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osmdroid.util.GeoPoint;

public abstract class CoordinateParser {

	/**
	 * Created once by getParsers and reused by every later parse call.
	 */
	private static CoordinateParser[] parsers;
	
	private static CoordinateParser[] getParsers() {
		if(parsers == null) {
			// Order matters because the first non-null result wins, so decimal degrees are tried
			// before the minute and second forms.
			parsers = new CoordinateParser[]{new DecimalDegreesParser(), new DegreesMinutesParser(), new DmsParser()};
		}
		
		return parsers;
	}
	
	public static GeoPoint parse(String text) {
		if(text != null) {
			// map "O" to "E" and decimal commas to points
			text = text.toUpperCase();
			// Every O is replaced, not only a trailing hemisphere letter, so the patterns below
			// only ever see E for east.
			text = text.replace("O", "E");
			// Turns "48,5N 11,25E" into "48.5N 11.25E", which the decimal-degrees pattern can
			// read.
			text = text.replaceAll(",", ".");
			
			for(CoordinateParser parser : getParsers()) {
				GeoPoint result = parser.tryParse(text);
				
				if(result != null)
					return result;
			}
		}
		
		return null;
	}
	
	public abstract GeoPoint tryParse(String text);
	
	private static class DmsParser extends CoordinateParser {
		/**
		 * The unescaped dots match any single character, so degree, minute and second symbols or
		 * spaces all work as separators.
		 */
		String partPattern = "(\\d{1,3}).(\\d{1,2}).(\\d{1,2}\\.?\\d{0,}).?\\s?";
		/**
		 * matches() must cover the whole string, and DOTALL lets the separator dots also match
		 * line breaks.
		 */
		Pattern pattern = Pattern.compile(partPattern + "([NS]).?\\s+" + partPattern + "([WE])", Pattern.DOTALL);
		
		@Override
		public GeoPoint tryParse(String text) {
			Matcher matcher = pattern.matcher(text);
			
			if(matcher.matches()) {
				// For example "48°30'15.5\"N 11°15'0\"E" gives 48 + 30/60 + 15.5/3600 ≈ 48.5043
				// for latitude and 11.25 for longitude.
				double latitude = Double.parseDouble(matcher.group(1)) + Double.parseDouble(matcher.group(2)) / 60.0 + Double.parseDouble(matcher.group(3)) / 3600.0;
				if("S".equals(matcher.group(4)))
					latitude = -latitude;
				
				double longitude = Double.parseDouble(matcher.group(5)) + Double.parseDouble(matcher.group(6)) / 60.0 + Double.parseDouble(matcher.group(7)) / 3600.0;
				if("W".equals(matcher.group(8)))
					longitude = -longitude;
				
				return new GeoPoint(latitude, longitude);
			}
			
			return null;
		}
	}
	
	private static class DegreesMinutesParser extends CoordinateParser {
		String partPattern = "(\\d{1,3}).(\\d{1,2}\\.?\\d{0,}).?\\s?";
		Pattern pattern = Pattern.compile(partPattern + "([NS]).?\\s+" + partPattern + "([WE])", Pattern.DOTALL);
		
		@Override
		public GeoPoint tryParse(String text) {
			Matcher matcher = pattern.matcher(text);
			
			if(matcher.matches()) {
				// For example "48°30.5'N 11°15.0'E" gives 48 + 30.5/60 ≈ 48.5083 for latitude and
				// 11.25 for longitude.
				double latitude = Double.parseDouble(matcher.group(1)) + Double.parseDouble(matcher.group(2)) / 60.0;
				if("S".equals(matcher.group(3)))
					latitude = -latitude;
				
				double longitude = Double.parseDouble(matcher.group(4)) + Double.parseDouble(matcher.group(5)) / 60.0;
				if("W".equals(matcher.group(6)))
					longitude = -longitude;
				
				return new GeoPoint(latitude, longitude);
			}
			
			return null;
		}
	}
	
	private static class DecimalDegreesParser extends CoordinateParser {
		/**
		 * A decimal point is required in each number; latitude allows one or two integer digits
		 * and longitude up to three, with no DOTALL.
		 */
		Pattern pattern = Pattern.compile("(\\d{1,2}\\.\\d{0,})\\s?([NS]).?\\s+(\\d{1,3}\\.\\d{0,})\\s?([WE])");
		
		@Override
		public GeoPoint tryParse(String text) {
			Matcher matcher = pattern.matcher(text);
			
			if(matcher.matches()) {
				double latitude = Double.parseDouble(matcher.group(1));
				// Only the hemisphere letter gives the sign, so "48.5S 11.25W" becomes (-48.5,
				// -11.25).
				if("S".equals(matcher.group(2)))
					latitude = -latitude;
				
				double longitude = Double.parseDouble(matcher.group(3));
				if("W".equals(matcher.group(4)))
					longitude = -longitude;
				
				return new GeoPoint(latitude, longitude);
			}
			
			return null;
		}
	}
}
