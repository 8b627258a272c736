/*
 * Immutable text media item holding plain and rich forms of a block of text, a style name, an
 * alignment and styling modifiers. As StorehouseMedia it supplies a layout input of kind "text"
 * with no size, whereas the video model passes its own dimensions.
 */
package com.elsanor.core.data.bean;

import com.elsanor.core.util.MagicLayout;

import java.util.List;

public class StorehouseText implements StorehouseMedia {

    private final String                        ID;
    private final String                        plainText;
    private final String                        textStyle;
    private final String                        alignment;
    private final List<StorehouseTextModifier> modifiers;
    /**
     * plainText and richText are stored side by side, and nothing here derives one from the other
     * or checks that they agree.
     */
    private final String                        richText;

    public StorehouseText(String ID, String plainText, String textStyle, String alignment, List<StorehouseTextModifier> modifiers, String richText) {
        this.ID           = ID;
        this.plainText    = plainText;
        this.textStyle    = textStyle;
        this.alignment    = alignment;
        this.modifiers    = modifiers;
        this.richText     = richText;
    }

    @Override
    public String getID() {
        return ID;
    }

    public String getPlainText() {
        return plainText;
    }

    public String getTextStyle() {
        return textStyle;
    }

    public String getAlignment() {
        return alignment;
    }

    public List<StorehouseTextModifier> getModifiers() {
        return modifiers;
    }

    public String getRichText() {
        return richText;
    }

    @Override
    public StorehouseModelID getModelID() {
        return new StorehouseModelID("text", getID());
    }

    @Override
    public MagicLayout.InputItem magicLayoutInputItem() {
        // The second argument is null because this class holds no Size to report.
        return new MagicLayout.InputItem("text", null);
    }
}
