/*
 * Checks the 16.16 fixed-point helpers, the two-component LongPair vector, the degree-based sine
 * table and the clock text against hand-worked values; ONE is 1.0 in that format.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The arithmetic everything moves by: 16.16 fixed point, vectors, angles and the race clock's
 * text.
 */
public class MathTest
{
	private static final long ONE = 65536L;

	@Test
	public void fixedPoint()
	{
		assertEquals(3 * ONE, FixedMath.fromInt(3));
		// -0.5 is -32768 raw, and the expected -1 means toInt rounds down rather than toward zero.
		assertEquals(-1L, FixedMath.toInt(FixedMath.parse("-0.5")));
		// 12.345 × 65536 = 809041.92, so parse must end one above the truncated 809041.
		assertEquals(809042L, FixedMath.parse("12.345"));
		assertEquals(-3 * ONE, FixedMath.parse("-3.0"));
		assertEquals(10 * ONE, FixedMath.parse("10"));
		assertEquals(ONE / 2, FixedMath.parse(".5"));
		assertEquals(3 * ONE, FixedMath.mul(FixedMath.parse("1.5"), 2 * ONE));
		assertEquals(-ONE / 4, FixedMath.mul(-ONE / 2, ONE / 2));
		assertEquals(ONE / 4, FixedMath.div(ONE, 4 * ONE));
		assertEquals(-3 * ONE, FixedMath.div(-6 * ONE, 2 * ONE));
		try
		{
			FixedMath.div(ONE, 0L);
			fail("division by zero must throw: the track loader retries on it");
		}
		catch(ArithmeticException e)
		{
		}
	}

	@Test
	public void vectors()
	{
		LongPair a = new LongPair();
		LongPair b = new LongPair();
		a.set(5 * ONE, 7 * ONE);
		b.set(2 * ONE, 3 * ONE);
		LongPair d = new LongPair();
		d.set(a, b);
		assertEquals(3 * ONE, d.x);
		assertEquals(4 * ONE, d.depth);
		assertEquals(25 * ONE, d.dot(d));
		// Adds b scaled by the factor to d: (3, 4) + 0.5 × (2, 3) = (4, 5.5).
		d.set(b, ONE / 2);
		assertEquals(4 * ONE, d.x);
		assertEquals(FixedMath.parse("5.5"), d.depth);
		d.set(a);
		assertEquals(a.depth, d.depth);

		d.set(3 * ONE, -4 * ONE);
		d.normalize();
		assertEquals(FixedMath.parse("0.6"), d.x, 2);
		assertEquals(FixedMath.parse("-0.8"), d.depth, 2);
		// Raw 1 is 1/65536, yet normalizing still reaches 0.70711, so tiny vectors keep their
		// direction.
		d.set(1, 1);
		d.normalize();
		assertEquals(FixedMath.parse("0.70711"), d.x, 2);
		d.set(0, 0);
		d.normalize();
		assertEquals(0L, d.x);
	}

	@Test
	public void anglesAndTimes()
	{
		// lookup is a sine in whole degrees with period 360: 450 matches 90, and 30 gives a half
		// within one unit.
		assertEquals(ONE, Game.lookup(90));
		assertEquals(-ONE, Game.lookup(-90));
		assertEquals(ONE, Game.lookup(450));
		assertEquals(ONE / 2, Game.lookup(30), 1);
		assertEquals(ONE, Game.cosOf(0));
		assertEquals(-ONE, Game.cosOf(180));
		assertEquals(Game.cosOf(230), Game.cosOf(-130));
		assertEquals(Game.lookup(400), Game.lookup(40));

		// 83456 ms is 1 min 23.456 s: the hundredths are cut, not rounded, and minutes past 9 are
		// not capped.
		assertEquals("1:23.45", Game.formatTime(83456));
		assertEquals("0:05.09", Game.formatTime(5090));
		assertEquals("10:00.00", Game.formatTime(600000));
	}
}
