/*
 * Produces edited copies of a StorehouseElement. Every method builds a new element from the old
 * one's fields, swapping in new content, grid size, layout type or width. Each copy keeps the ID
 * and creation time and gets the current time as its last date.
 */
package com.elsanor.core.data.bean.editor;

import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseElement;
import com.elsanor.core.util.MagicLayout;
import com.elsanor.core.util.Size;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorehouseElementEditor {

	private static final Logger logger = LoggerFactory.getLogger(StorehouseElementEditor.class);

	private StorehouseElementEditor() {}

	public static StorehouseElement editContent(StorehouseElement element, StorehouseContent content) {
		return new StorehouseElement(element.getID(), element.getGridSize(), element.getLayoutType(), content, element.getZoom(), element.getFocalPoint(), element.getCreatedAt(), new Date());
	}

	/**
	 * Scales the current grid size by the two factors and turns the results into whole tile
	 * counts, clamped to 1..6 across and 1..12 down; the layout is picked from the unclamped
	 * horizontal product.
	 */
	public static StorehouseElement editSizes(StorehouseElement element, float letraSize, float chiveSize) {

		final int MAX_TILE_SIZE_H = 6;
		final int MAX_TILE_SIZE_V = 12;

		Size s = element.getGridSize();
		// A fractional horizontal count is rounded up: width 3 with letraSize 1.5 gives 4.5, then
		// 5.5, which truncates to 5 tiles. A product of -0.5 becomes 0 and is then clamped to 1.
		float letraCount = (float) s.getWidth() * letraSize;
		// The layout is decided before clamping: width 4 with letraSize 2 gives 8, so the layout
		// is "block" while the tile count is clamped to 6.
		String layoutType = (letraCount > MAX_TILE_SIZE_H) ? "block" : "grid";

		// Horizontal tile count from letras
		int tileCountH = (int) (letraCount % 1.0F != 0.0F ?
				letraCount + 1.0F :
				letraCount);

		// Vertical tile count from chives
		int tileCountV = Math.round((float) s.getHeight() * chiveSize);

		// Constrain horizontal and vertical tile counts to possible values
		if(tileCountH < 1) tileCountH = 1;
		else if (tileCountH > MAX_TILE_SIZE_H) tileCountH = MAX_TILE_SIZE_H;

		// Vertical example: height 4 with chiveSize 0.6 gives 2.4, which rounds to 2 and passes
		// the clamp unchanged.
		if(tileCountV < 1) tileCountV = 1;
		else if (tileCountV > MAX_TILE_SIZE_V) tileCountV = MAX_TILE_SIZE_V;

		Size size = new Size(tileCountH, tileCountV);
		return new StorehouseElement(element.getID(), size, layoutType, element.getContent(), element.getZoom(), element.getFocalPoint(), element.getCreatedAt(), new Date());
	}

	public static StorehouseElement editAttributes(StorehouseElement element, MagicLayout.ElementAttribute attribute) {
		return new StorehouseElement(element.getID(), attribute.getGridSize(), attribute.getLayoutType(),
				element.getContent(), element.getZoom(), element.getFocalPoint(), element.getCreatedAt(), new Date());
	}

	/**
	 * Keeps the height and layout type; the width goes into Size as given, without the clamping
	 * that editSizes applies.
	 */
	public static StorehouseElement editWidth(StorehouseElement element, float w) {
		Size s = new Size(w, element.getGridSize().getHeight());
		return new StorehouseElement(element.getID(), s, element.getLayoutType(), element.getContent(),
				element.getZoom(), element.getFocalPoint(), element.getCreatedAt(), new Date());
	}
}
