/**
 * One piece of the track's centre line, from its start point to the next segment's start.
 */
public final class TrackSegment
{
	public static long minX;

	public static long maxX;

	public static long minY;

	public static long maxY;

	/**
	 * Start point on the centre line.
	 */
	public LongPair x = new LongPair();

	/**
	 * Unit normal, z turned a quarter turn.
	 */
	public LongPair y = new LongPair();

	/**
	 * Unit direction along the road.
	 */
	public LongPair z = new LongPair();

	/**
	 * Half the road width.
	 */
	public long laneWidth;

	public long segLength;

	/**
	 * The full road width.
	 */
	public long scale;

	public TrackPoint[] points = new TrackPoint[20];

	/**
	 * a is this segment's start, b its end and c the next segment's end. The values are copied,
	 * so the caller may reuse the pairs.
	 */
	public TrackSegment(LongPair a, LongPair b, LongPair c, long width)
	{
		x.set(a);
		LongPair span = new LongPair();
		span.set(b, a);
		z.set(span);
		z.normalize();
		segLength = z.dot(span);
		y.set(z.depth, -z.x);
		laneWidth = width;
		scale = width << 1;
		widen(a);
		widen(b);
	}

	private static void widen(LongPair p)
	{
		if(p.x < minX)
			minX = p.x;
		if(p.x > maxX)
			maxX = p.x;
		if(p.depth < minY)
			minY = p.depth;
		if(p.depth > maxY)
			maxY = p.depth;
	}
}
