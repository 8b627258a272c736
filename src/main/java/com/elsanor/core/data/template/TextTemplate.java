/*
 * Converts a text media item from a StorehouseContent into a map with string keys. The content
 * constructor copies ID, plain text, alignment, style and modifiers from the media only when it is
 * a StorehouseText; otherwise the defaults stay. toMap then writes those fields and turns each
 * modifier into a small map holding its style list and a two-element range.
 */
package com.elsanor.core.data.template;

import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseText;
import com.elsanor.core.data.bean.StorehouseTextModifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextTemplate
{
  private String remoteID          = null;
  private String plainText         = null;
  private String style             = "block";
  private String alignment         = "left";
  private List<StorehouseTextModifier> modifiers = null;
  
  public TextTemplate()
  {
    
  }
  
  /**
   * Field initializers already set style to "block" and alignment to "left". These survive only
   * when the media is not a StorehouseText, because a match overwrites them, possibly with null.
   */
  public TextTemplate(StorehouseContent content)
  {
    this();
    
    if(content.getMedia() instanceof StorehouseText)
    {
      StorehouseText text = (StorehouseText) content.getMedia();
      this.remoteID       = text.getID();
      this.plainText      = text.getPlainText();
      this.alignment      = text.getAlignment();
      this.style          = text.getTextStyle();
      this.modifiers      = text.getModifiers();
    }
  }
  
  public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<String, Object>();

    // The id key is left out for a null or empty ID. text_style and alignment are written even
    // when null, and plain_text is skipped only when null.
    if(this.remoteID != null && !this.remoteID.isEmpty()) map.put("id", this.remoteID);
    map.put("text_style",  this.style);
    map.put("alignment",   this.alignment);
    if(this.plainText != null) map.put("plain_text", this.plainText);
    
    if(this.modifiers != null) {
        List<Map<String, Object>> modifiers = new ArrayList();
        for(StorehouseTextModifier modifier : this.modifiers) {
            modifiers.add(toMap(modifier));
        }
        map.put("modifiers", modifiers);
    }

    return map;
  }
  
  /**
   * The range is stored as [start, end] in that order, so a modifier from 3 to 8 yields range [3,
   * 8].
   */
  private Map<String, Object> toMap(StorehouseTextModifier modifier) {
      Map<String, Object> map = new HashMap();
      map.put("style", modifier.styleList);

      List<Integer> range = new ArrayList();
      range.add(modifier.getRangeStart());
      range.add(modifier.getRangeEnd());

      map.put("range", range);
      return map;
  }
  
  public String getRemoteID() {
    return remoteID;
  }

  public void setRemoteID(String remoteID) {
    this.remoteID = remoteID;
  }

  public String getPlainText() {
    return plainText;
  }

  public void setPlainText(String plainText) {
    this.plainText = plainText;
  }

  public String getAlignment() {
    return alignment;
  }

  public void setAlignment(String alignment) {
    this.alignment = alignment;
  }

  public String getStyle() {
    return style;
  }

  public void setStyle(String style) {
    this.style = style;
  }

  public List getModifiers() {
    return modifiers;
  }

  public void setModifiers(List modifiers) {
    this.modifiers = modifiers;
  }
}
