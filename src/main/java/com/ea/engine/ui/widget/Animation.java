/*
 * Shows an AnimationModel inside a widget and keeps it playing. The model is set directly or
 * looked up by resource name, and its size is cached as the fallback widget size. doLayout removes
 * any running worker task and computes where to draw. The next paint then pushes a new task on the
 * main worker, which advances the model each tick while the widget is visible and clears its own
 * reference through onRemove. The model is also saved and restored through getRawData and
 * setRawData.
 */
package com.ea.engine.ui.widget;

import com.ea.engine.model.AModel;
import com.ea.engine.model.AnimationModel;
import com.ea.engine.model.M;
import com.ea.engine.worker.Worker;
import com.ea.engine.worker.WorkerTask;
import com.ea.util.Alignment;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Animation extends Widget
{
    /**
     * Applied to the model only in doLayout, so a value set through setTransform shows after the
     * next layout.
     */
    private int transform = 0;
    private AnimationModel model;

    /**
     * Model size cached by setAnimationModel, zero while there is no model; getWidth and getHeight
     * fall back to it.
     */
    private int modelWidth;
    private int modelHeight;
    protected Alignment animAlign = Alignment.TOP_LEFT;

    /**
     * Draw origin computed by doLayout and used by every paint.
     */
    private int drawX;
    private int drawY;

    public Animation()
    {
        super(ANIMATION_WIDGET_TAG_INDEX);
    }

    public Animation(int tag)
    {
        super(tag);
    }

    /**
     * The attribute name is not checked: a null value clears the model, any String is taken as a
     * resource name and an AnimationModel is set directly; only other value types reach the
     * superclass.
     */
    public boolean setAttribute(String name, Object value)
    {
        if (value == null)
        {
            setAnimationModel(null);
            return true;
        }

        if (value instanceof String)
        {
            setSource((String) value);
            return true;
        }

        if (value instanceof AnimationModel)
        {
            setAnimationModel((AnimationModel) value);
            return true;
        }

        return super.setAttribute(name, value);
    }

    public Animation setAnimationModel(AnimationModel model)
    {
        this.model = model;
        if (model != null)
        {
            modelWidth = this.model.getWidth();
            modelHeight = this.model.getHeight();
        }
        else
        {
            modelWidth = 0;
            modelHeight = 0;
        }
        invalidate();

        return this;
    }

    /**
     * A non-zero size set on the widget wins; for example, with no size set and a 48-wide model
     * this returns 48.
     */
    public int getWidth()
    {
        if (super.getWidth() != 0)
        {
            return super.getWidth();
        }
        return modelWidth;
    }

    public int getHeight()
    {
        if (super.getHeight() != 0)
        {
            return super.getHeight();
        }
        return modelHeight;
    }

    public AnimationModel getAnimationModel()
    {
        return model;
    }

    public Animation setSource(String src)
    {
        // Null or empty clears the model; otherwise the resource is looked up and cast to
        // AnimationModel.
        if (src == null || src.length() == 0)
        {
            setAnimationModel(null);
            return this;
        }
        setAnimationModel((AnimationModel) M.instance.getResource(src));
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

        if (model != null)
        {
            result[2] = model.getWidth();
            result[3] = model.getHeight();
        }

        setSize(result[2], result[3]);

        return result;
    }

    /**
     * Worker task that advances the model; null until the first paint after a layout, and again
     * after the worker removes it.
     */
    private WorkerTask task;

    public void doLayout()
    {
        // Removing the running task makes the next paint push a fresh one for the current model.
        if (task != null)
        {
            Worker.mainWorker.removeTask(task);
            task = null;
        }

        if (model != null)
        {
            model.setTransform(transform);

            drawX = 0;
            drawY = 0;
            drawX += animAlign.alignX(getWidth(), modelWidth);
            drawY += animAlign.alignY(getHeight(), modelHeight);
            // Shifts the origin by the model's left and bottom extents; for example, left -5,
            // bottom 10 and height 40 move it 5 right and 30 down.
            drawX += Math.abs(model.data.left);
            drawY += modelHeight - Math.abs(model.data.bottom);
        }

        markAsValidate();
    }

    protected void paintChildrenImpl(Graphics g)
    {
        if (model != null)
        {
            if (task == null)
            {
                // Advances the animation each tick until the widget leaves the tree
                task = new WorkerTask()
                {
                    private final Animation owner = Animation.this;

                    public final void onRemove(int currentTime)
                    {
                        // Clearing the owner's reference lets the next paint schedule a new task.
                        owner.task = null;
                    }

                    public final boolean run(int time)
                    {
                        if (owner.isVisible() && owner.model != null)
                        {
                            owner.model.run();
                            owner.invalidateAppearance();
                        }

                        // Reports true once the widget has left the widget tree, false otherwise;
                        // frames advance only while the widget is visible.
                        if (!owner.isInWidgetTree())
                        {
                            return true;
                        }

                        return false;
                    }

                    public final String getTaskName()
                    {
                        return "AnimationTask " + owner.model.id;
                    }

                };
                Worker.mainWorker.pushTask(task, 0);
            }

            model.draw(g, drawX, drawY);
        }
    }

    /* Core functions */

    public Vector getRawData(Vector data)
    {
        data = super.getRawData(data);

        data.addElement(model);

        return data;
    }

    public void setRawData(Vector data)
    {
        super.setRawData(data);

        // Reads the element getRawData appended, after the superclass has taken its own, so both
        // methods must keep the same order; the model is cloned rather than used from the vector.
        AModel animModel = (AnimationModel) data.elementAt(0);
        data.removeElementAt(0);

        setAnimationModel(animModel == null ? null : (AnimationModel) animModel.clone(null));
    }

    public void init(DataInputStream dis) throws Exception
    {
        super.init(dis);
    }

    public void initialize(DataInputStream dis) throws Exception
    {
        // Stream order: transform byte, resource name, alignment byte, then the superclass fields.
        transform = dis.readUnsignedByte();
        setSource(dis.readUTF());
        animAlign = Alignment.convertAlignment(dis.readUnsignedByte());
        super.initialize(dis);
    }

    public void initializeControl(DataInputStream dis) throws Exception
    {
        transform = dis.readUnsignedByte();
        setSource(dis.readUTF());
        animAlign = Alignment.convertAlignment(dis.readUnsignedByte());
        super.initializeControl(dis);
    }

    public Widget clone(Widget nullWidget)
    {
        Animation animClone = (Animation) nullWidget;

        if (animClone == null)
        {
            animClone = new Animation(tag);
        }

        super.clone(animClone);

        animClone.transform = transform;
        animClone.modelWidth = modelWidth;
        animClone.modelHeight = modelHeight;
        // The clone gets its own copy of the model. The task is not copied, so the clone
        // pushes its own task when it is painted.
        animClone.model = model == null ? null : (AnimationModel) model.clone(null);
        animClone.animAlign = animAlign;

        return animClone;
    }
}
