/**
 * Fixed point arithmetic on longs with 16 fraction bits, so 1.0 is 65536.
 */
public final class FixedMath
{
	private static final long ONE = 1L << 16;

	public static long fromInt(long value)
	{
		return value << 16;
	}

	/**
	 * Drops the fraction bits, rounding toward negative infinity.
	 */
	public static long toInt(long value)
	{
		return value >> 16;
	}

	/**
	 * Reads a decimal literal such as "12.345", "-3.0" or "10"; the fraction is rounded to the
	 * nearest 1/65536.
	 */
	public static long parse(String text)
	{
		boolean negative = text.startsWith("-");
		if(negative)
			text = text.substring(1);
		int dot = text.indexOf('.');
		long value;
		if(dot < 0)
		{
			value = fromInt(Long.parseLong(text));
		}
		else
		{
			value = 0L;
			if(dot > 0)
				value = fromInt(Long.parseLong(text.substring(0, dot)));
			long digits = 0L;
			long scale = 1L;
			for(int i = dot + 1; i < text.length(); i++)
			{
				digits = digits * 10L + (text.charAt(i) - '0');
				scale *= 10L;
			}
			value += (digits * ONE + (scale >> 1)) / scale;
		}
		if(negative)
			return -value;
		return value;
	}

	public static long mul(long a, long b)
	{
		return (a * b) >> 16;
	}

	/**
	 * Throws ArithmeticException when b is 0.
	 */
	public static long div(long a, long b)
	{
		return (a << 16) / b;
	}
}
