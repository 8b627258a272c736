/*
 * Holds video media details taken from a StorehouseContent and turns them into a map. The content
 * constructor fills ID, URL, size and a poster ImageTemplate only when the media is a
 * StorehouseVideo. toMap writes just the ID.
 */
package com.elsanor.core.data.template;

import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseVideo;
import com.elsanor.core.util.Size;

import java.util.HashMap;
import java.util.Map;

public class VideoTemplate
{
  private String  remoteID      = null;
  private ImageTemplate posterImage   = null;
  private String  remoteURL     = null;
  private String  localFilename = null;
  private Size    size          = null;
  
  public VideoTemplate()
  {
    
  }
  
  /**
   * When the media is not a StorehouseVideo, every field stays null from its initializer.
   * localFilename stays null either way, and only the setter gives it a value.
   */
  public VideoTemplate(StorehouseContent content)
  {
    if(content.getMedia() instanceof StorehouseVideo)
    {
      StorehouseVideo video = (StorehouseVideo) content.getMedia();
      this.remoteID      = video.getID();
      this.remoteURL     = video.getUrl();
      this.size          = video.getSize();
      this.posterImage = new ImageTemplate(video.getPosterImage());
      this.localFilename = null;
    }
  }
  
  public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<String, Object>();

    // The id key appears only for a non-empty ID, so a template without one maps to an empty map.
    if(this.remoteID != null && !this.remoteID.isEmpty()) map.put("id", this.remoteID);

    return map;
  }
  
  public String getRemoteID() {
    return remoteID;
  }

  public void setRemoteID(String remoteID) {
    this.remoteID = remoteID;
  }

  public ImageTemplate getPosterImage() {
    return posterImage;
  }

  public void setPosterImage(ImageTemplate posterImage) {
    this.posterImage = posterImage;
  }

  public String getRemoteURL() {
    return remoteURL;
  }

  public void setRemoteURL(String remoteURL) {
    this.remoteURL = remoteURL;
  }

  public String getLocalFilename() {
    return localFilename;
  }

  public void setLocalFilename(String localFilename) {
    this.localFilename = localFilename;
  }

  public Size getSize() {
    return size;
  }

  public void setSize(Size size) {
    this.size = size;
  }
}
