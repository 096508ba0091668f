import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteTile
{

    //depth thresholds, from highest to lowest, that select the frame to draw
    public static long[] depthThresholds = {FixedMath.parse ("121.090"), FixedMath.parse ("89.796"), FixedMath.parse ("45.0"),
                                            FixedMath.parse ("20.7"), FixedMath.parse ("16.5"),
                                            FixedMath.parse ("10.5"), FixedMath.parse ("6.2"), FixedMath.parse ("2.5"),
                                            FixedMath.parse ("1.5")};

    public static long depthOffset = FixedMath.parse("5.5");                                          

    public Image tileImage;
    public int[][] frameBounds;

    public SpriteTile(){}

    public SpriteTile(String spriteName, int[][] frameBounds) 
	{   
        this.frameBounds = frameBounds;
		try
        {
            // For example, a sprite name of "car" loads "/cartile.png". If loading fails,
            // tileImage stays null and drawing is skipped.
            tileImage = Image.createImage ("/"+spriteName+"tile" + ".png");
		}
		catch (Exception e)
		{                     
        }
    }
    
    //maps a depth to the index of the frame to draw
    public static int getFrameForDepth(long depth)
    {
        // The offset is removed before comparing. For example, a depth of 50.0 becomes 44.5.
        depth -= depthOffset;
        for(int i = 0; i < depthThresholds.length; i++)
        {
             // The highest threshold gives frame 9 and the lowest gives frame 1. For example, 44.5
             // first exceeds 20.7 at i=3, so the result is 9-3=6. frameBounds needs ten rows.
             if(depth > depthThresholds[i])  return (depthThresholds.length-i);
        }
        // Frame 0 is used when the depth is at or below every threshold.
        return 0;
    }

    public final void drawFrame(Graphics g, int drawx, int drawy, long depth)
    {
        int frame = getFrameForDepth(depth);
        
        // Each row holds x, y, width and height within the tile image. The clip centres the frame
        // on drawx with its bottom edge at drawy.
        g.setClip(drawx-(frameBounds[frame][2]>>1), drawy-frameBounds[frame][3],
            frameBounds[frame][2], frameBounds[frame][3]);
        g.clipRect(drawx-(frameBounds[frame][2]>>1),drawy-frameBounds[frame][3],
            frameBounds[frame][2], frameBounds[frame][3]);

        if(tileImage != null)
        {
            // Shifts the whole tile image so the selected frame falls inside the clip.
            g.drawImage(tileImage, drawx - frameBounds[frame][0] - (frameBounds[frame][2]>>1),
                drawy - frameBounds[frame][1] - frameBounds[frame][3],
                Graphics.TOP | Graphics.LEFT);
        }
        //set clip back to screen clip
        g.setClip(0,0,240,320);
        // Restores the full 240x320 screen clip for later drawing.
        g.clipRect(0,0,240,320);
    }

    public final void draw(Graphics g, int drawx, int drawy)
    {
        if (tileImage != null)      g.drawImage(tileImage, drawx, drawy, Graphics.TOP | Graphics.LEFT);
    }
}
