/**
 * A 2D vector in fixed point: x is the world x and depth the world y.
 */
public final class LongPair
{
	public long x;

	public long depth;

	public void set(LongPair p)
	{
		x = p.x;
		depth = p.depth;
	}

	/**
	 * Adds p scaled by k.
	 */
	public void set(LongPair p, long k)
	{
		x += FixedMath.mul(p.x, k);
		depth += FixedMath.mul(p.depth, k);
	}

	/**
	 * Sets this to a - b.
	 */
	public void set(LongPair a, LongPair b)
	{
		x = a.x - b.x;
		depth = a.depth - b.depth;
	}

	public void set(long x, long depth)
	{
		this.x = x;
		this.depth = depth;
	}

	public long dot(LongPair p)
	{
		return FixedMath.mul(x, p.x) + FixedMath.mul(depth, p.depth);
	}

	/**
	 * Scales this to length 1.0; a zero vector stays zero.
	 */
	public void normalize()
	{
		if(x == 0L && depth == 0L)
			return;
		// Scaling both parts up by the same power of two keeps the direction and makes the
		// integer square root more precise for short vectors.
		long a = x;
		long b = depth;
		while(a < (1L << 29) && a > -(1L << 29) && b < (1L << 29) && b > -(1L << 29))
		{
			a <<= 1;
			b <<= 1;
		}
		long length = sqrt(a * a + b * b);
		x = (a << 16) / length;
		depth = (b << 16) / length;
	}

	/**
	 * Integer square root, rounded down.
	 */
	private static long sqrt(long n)
	{
		if(n <= 0L)
			return 0L;
		long r = n;
		long next = (r + 1L) >> 1;
		while(next < r)
		{
			r = next;
			next = (r + n / r) >> 1;
		}
		return r;
	}
}
