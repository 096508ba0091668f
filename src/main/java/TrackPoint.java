/**
 * A place on a segment, held in the segment's points: lateral along the segment's normal and
 * distance along its direction, measured from the segment's start.
 */
public final class TrackPoint
{
	public long lateral;

	public long distance;

	public long scale;

	public boolean hidden;

	/**
	 * The Rival that holds this point.
	 */
	public Object owner;

	/**
	 * Screen position stored by the last frame that projected this point.
	 */
	public LongPair projected = new LongPair();

	/**
	 * Drawn only when not null.
	 */
	public Object sprite;
}
