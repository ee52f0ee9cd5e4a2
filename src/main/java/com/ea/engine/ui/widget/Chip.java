/*
 * Draws a rectangular region of an image, either once at an aligned offset or tiled over the whole
 * widget when the alignment is fill. init reads the region; initialize and initializeControl copy
 * a registered chip into this one before reading the transform and alignment. doLayout turns the
 * region, alignment and widget size into an offset or a tile grid, which paintChildrenImpl then
 * uses. The image can be set directly, looked up by name, or resolved lazily from sourceName.
 */
package com.ea.engine.ui.widget;

import com.ea.engine.model.AModel;
import com.ea.engine.model.ImageModel;
import com.ea.engine.model.M;
import com.ea.engine.ui.UI;
import com.ea.util.Alignment;
import com.ea.util.graphics.GraphicsUtil;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Chip extends Widget
{
    /**
     * Resource name resolved by getImage only while no image is set.
     */
    private String sourceName;

    private ImageModel image;

    private int srcX;
    private int srcY;
    /**
     * A zero width or height stands for the whole image in setImage, or for the widget size in
     * doLayout.
     */
    private int srcWidth;
    private int srcHeight;

    private int transform = 0;
    private Alignment align = Alignment.TOP_LEFT;

    /**
     * Offset for single drawing, or tile grid for fill alignment; both are computed by doLayout.
     */
    private int offsetX;
    private int offsetY;
    private int tileCols;
    private int tileRows;
    private int tileWidth;
    private int tileHeight;

    public Chip()
    {
        this(CHIP_WIDGET_TAG_INDEX);
    }

    public Chip(int tag)
    {
        super(tag);
    }

    /**
     * Reads only the id and the source region; the superclass init is not called.
     */
    public void init(DataInputStream dis) throws Exception
    {
        id = dis.readShort();
        srcX = dis.readShort();
        srcY = dis.readShort();
        srcWidth = dis.readShort();
        srcHeight = dis.readShort();
    }

    public void initialize(DataInputStream dis) throws Exception
    {
        Widget widget;
        short controlId = dis.readShort();
        if ((widget = UI.getChip(controlId)) != null)
        {
            widget.clone(this);
        }

        transform = dis.readUnsignedByte();
        align = Alignment.convertAlignment(dis.readUnsignedByte());
        super.initialize(dis);
    }

    public void initializeControl(DataInputStream dis) throws Exception
    {
        Widget widget;
        short controlId = dis.readShort();
        if ((widget = UI.getChip(controlId)) != null)
        {
            widget.clone(this);
        }

        transform = dis.readUnsignedByte();
        align = Alignment.convertAlignment(dis.readUnsignedByte());
        super.initializeControl(dis);
    }

    public Object getAttribute(String name)
    {
        if (WidgetConstants.WIDGET_ATTRIBUTES[WidgetConstants.IMAGE_ATTRIBUTE_INDEX].equals(name))
        {
            return getImage();
        }

        return super.getAttribute(name);
    }

    /**
     * The attribute name is not checked: null clears the image, a String is a resource name, and
     * any AModel is cast to ImageModel.
     */
    public boolean setAttribute(String name, Object value)
    {
        if (value == null)
        {
            setImage(null);
            return true;
        }

        if (value instanceof String)
        {
            setSource((String) value);
            return true;
        }

        if (value instanceof AModel)
        {
            setImage((ImageModel) value);
            return true;
        }

        return super.setAttribute(name, value);
    }

    public Chip setSource(String src)
    {
        if (src == null || src.length() == 0)
        {
            setImage(null);
            return this;
        }
        // Uses the client resource lookup, while getImage uses getResource for sourceName.
        setImage((ImageModel) M.instance.getClientResource(src));
        return this;
    }

    public void setSourceName(String sourceName)
    {
        this.sourceName = sourceName;
    }

    public ImageModel getImage()
    {
        if (image == null && sourceName != null)
        {
            setImage((ImageModel) M.instance.getResource(sourceName));
        }

        return image;
    }

    public Chip setImage(ImageModel image)
    {
        this.image = image;
        // Fills the region size only when one dimension is zero; for example, a 0 by 0 region and
        // a 64 by 32 image give 64 by 32.
        if (image != null && image.getImage() != null && (srcWidth == 0 || srcHeight == 0))
        {
            srcWidth = image.getImage().getWidth();
            srcHeight = image.getImage().getHeight();
        }
        return this;
    }

    public void setTransform(int transform)
    {
        this.transform = transform;
    }

    public Widget add(Widget widget)
    {
        return null;
    }

    public int[] pack()
    {
        markAsPack();

        int[] result = { x, y, width, height };

        if (image != null && image.getImage() != null)
        {
            // Packs to the region size once an image with loaded pixels is present, otherwise
            // keeps the current size.
            result[2] = srcWidth;
            result[3] = srcHeight;
        }

        setSize(result[2], result[3]);

        return result;
    }

    public void doLayout()
    {
        if ((srcWidth == 0) || (srcHeight == 0))
        {
            srcWidth = width;
            srcHeight = height;
        }

        if (align.isFill())
        {
            tileWidth = srcWidth;
            tileHeight = srcHeight;
            // Transforms that rotate by 90 degrees swap the tile's width and height
            if (transform == 4 || transform == 7
                    || transform == 6 || transform == 5)
            {
                tileWidth = srcHeight;
                tileHeight = srcWidth;
            }
            // Tile counts round up so the grid covers the widget; for example, width 100 and tile
            // width 32 give 3 with remainder 4, so 4 columns.
            tileCols = getWidth() / tileWidth;
            if (getWidth() % tileWidth != 0)
            {
                tileCols++;
            }
            tileRows = getHeight() / tileHeight;
            if (getHeight() % tileHeight != 0)
            {
                tileRows++;
            }
        }
        else
        {
            int offX = 0;
            int offY = 0;

            if (align.isHorizontalCenter())
            {
                // Centering halves the spare space, so a 100-wide widget and a 40-wide region give
                // 30; a region wider than the widget gives a negative offset.
                offX += (getWidth() - srcWidth) / 2;
            }
            else if (align.isRight())
            {
                offX += getWidth() - srcWidth;
            }

            if (align.isVerticalCenter())
            {
                offY += (getHeight() - srcHeight) / 2;
            }
            else if (align.isBottom())
            {
                offY += getHeight() - srcHeight;
            }

            offsetX = offX;
            offsetY = offY;
        }

        markAsValidate();
    }

    protected void paintChildrenImpl(Graphics g)
    {
        // getImage may resolve sourceName here, but the grid and offset still come from the last
        // doLayout.
        if (image == null && getImage() == null)
        {
            return;
        }

        if (align.isFill())
        {
            for (int j = 0; j < tileRows; ++j)
            {
                for (int i = 0; i < tileCols; ++i)
                {
                    GraphicsUtil.drawRegion(g, image.getImage(), srcX, srcY, srcWidth, srcHeight, transform, i
                            * tileWidth, j * tileHeight, 0);
                }
            }
        }
        else
        {
            GraphicsUtil.drawRegion(g, image.getImage(), srcX, srcY, srcWidth, srcHeight, transform, offsetX, offsetY,
                    0);
        }
    }

    /* Core Functions */

    public Vector getRawData(Vector data)
    {
        data = super.getRawData(data);

        data.addElement(image);

        return data;
    }

    public void setRawData(Vector data)
    {
        super.setRawData(data);

        // Takes the element getRawData appended, after the superclass has consumed its own; the
        // model is used as is, not cloned.
        ImageModel imgModel = (ImageModel) data.elementAt(0);
        data.removeElementAt(0);

        setImage(imgModel);
    }

    public void setTransparence(int alpha)
    {
        if (image != null)
        {
            image.setTransparence(alpha);
        }
    }

    public void recover()
    {
        if (image != null)
        {
            image.recover();
        }
    }

    /**
     * Needs a non-zero current size and an image that resolves. The image is cloned and scaled by
     * the ratio of new to current size, so a 20 by 10 widget scaled to 40 by 20 doubles it; width
     * and height are set last so every ratio uses the old size.
     */
    public void scale(int newWidth, int newHeight)
    {
        ImageModel img = (ImageModel) getImage().clone(null, true);
        img.scale(img.getWidth() * newWidth / getWidth(), img.getHeight() * newHeight / getHeight());
        setImage(img);

        srcX = srcX * newWidth / getWidth();
        srcY = srcY * newHeight / getHeight();

        // The region now covers the whole scaled image.
        srcWidth = img.getWidth();
        srcHeight = img.getHeight();

        x = x * newWidth / getWidth();
        y = y * newHeight / getHeight();
        width = newWidth;
        height = newHeight;
    }

    public Widget clone(Widget nullWidget)
    {
        Chip chipClone = (Chip) nullWidget;

        if (chipClone == null)
        {
            chipClone = new Chip(tag);
        }

        super.clone(chipClone);

        // The image reference is shared, so setTransparence or recover on either chip affects
        // both; offsets and the tile grid are left for the clone's own doLayout.
        chipClone.image = image;
        chipClone.sourceName = sourceName;
        chipClone.srcX = srcX;
        chipClone.srcY = srcY;
        chipClone.srcWidth = srcWidth;
        chipClone.srcHeight = srcHeight;
        chipClone.transform = transform;
        chipClone.align = align;

        return chipClone;
    }

}
