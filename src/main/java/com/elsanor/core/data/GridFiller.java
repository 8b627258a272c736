/*
 * Places a block of width rows by height columns into an ExpansiveGrid, marks it as filled and
 * returns its top-left cell. A first scan starts at the grid's filledRow and walks down until it
 * finds width consecutive rows whose rightmost height columns are all empty; counted is the row
 * just past that run. A second scan tries every empty cell from filledRow to counted, row by row
 * and left to right, as a top-left corner, checking edges first and then each column in full. The
 * first fit is filled through setValue, which may advance filledRow for the next call.
 */
package com.elsanor.core.data;

import llc.ufwa.util.StopWatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GridFiller
{
	private static final Logger logger = LoggerFactory.getLogger(GridFiller.class);

	// If there is a spot, fill it and return the grid coordinates
	// If there is no spot, return NULL
	public static GridCoordinates fillGrid(ExpansiveGrid currentGrid, int width, int height)
	{
		logger.debug("STARTING GRID FILL " + currentGrid.getWidth() + " " + width + " " + height);
		StopWatch timer = new StopWatch();
		timer.start();
		try
		{
			// height must be between 1 and the grid width, or column indices go negative, and
			// width must be at least 1 for spaceCount to ever reach it.
			int upRight = currentGrid.getWidth() - 1;
			int spaceCount = 0;
			int horizontalCount = currentGrid.getFilledRow();

			while (true)
			{
				logger.debug("colToDrill " + upRight);
				// Dump out
				logger.debug("math " + (upRight - height));
				boolean success = true;
				for (int urHozCount = upRight; urHozCount >= upRight + 1 - height; urHozCount--)
				{
					if (currentGrid.getValueAt(horizontalCount, urHozCount) == true)
						success = false;
				}

				if (success)
				{
					spaceCount++;
					if (spaceCount == width)
					{
						// Get this part of the image to fill
						int counted = horizontalCount + 1;
						logger.debug("counted " + "height " + counted);
						// Found the correct top right
						// Let's search the area and see if it can fit
						for (int zzz = currentGrid.getFilledRow(); zzz < counted; zzz++)
						{
							for (int whd = 0; whd < currentGrid.getWidth(); whd++)
							{
								if (currentGrid.getValueAt(zzz, whd) == true)
									continue;

								// Candidates must fit within the grid's columns and end no lower
								// than counted; e.g. width 2 and counted 2 allow only zzz 0.
								if (whd + height <= currentGrid.getWidth())
								{
									if (zzz + width > counted)
									{
										continue;
									}
								}
								else
									continue;

								success = true;

								// Top and bottom edge rows are checked first as a quick rejection
								// before the full column scan below.
								for (int gggg = whd; gggg < whd + height; gggg++)
								{
									Boolean filledAbove = currentGrid.getValueAt(zzz, gggg);
									Boolean filledBelow = currentGrid.getValueAt(zzz + width - 1, gggg);
									if (filledBelow || filledAbove)
									{
										success = false;
										break;
									}
								}

								if (success)
								{
									// Check both side edges of the area
									for (int sideRow = zzz; sideRow < zzz + width; sideRow++)
									{
										boolean filledLeft = currentGrid.getValueAt(sideRow, whd);
										if (currentGrid.getValueAt(sideRow, whd + height - 1) || filledLeft)
										{
											success = false;
											break;
										}
									}
								}

								if (success)
								{
									// Each column from whd must be empty for width rows starting
									// at zzz; once height columns pass, the block fits. E.g. a
									// 4-column empty grid asked for width 2, height 3 fills rows
									// 0-1, columns 0-2 and returns (0, 0).
									for (int xxxx = whd; xxxx < currentGrid.getWidth(); xxxx++)
									{
										boolean verticalSuccess = false;
										for (int searchHeight = zzz; searchHeight < counted; searchHeight++)
										{
											if (currentGrid.getValueAt(searchHeight, xxxx) == true)
											{
												verticalSuccess = false;
												break;
											}
											if (searchHeight - zzz == width - 1)
											{
												verticalSuccess = true;
												break;
											}
										}

										if (!verticalSuccess)
											break;

										// At this point vertical has succeeded, now add a horizontal check
										if (verticalSuccess && (xxxx - whd == height - 1))
										{
											// Need to fill!
											for (int fillH = zzz; fillH - zzz < width; fillH++)
											{
												for (int fillW = whd; fillW - whd < height; fillW++)
												{
													currentGrid.setValue(fillH, fillW, true);
												}
											}

											logger.debug("filled " + zzz + " " + whd);
											return new GridCoordinates(zzz, whd);
										}
									}
								}
								else
									continue;
							}
						}

						// Couldn't find a space
						return null;

					}

					horizontalCount++;
				}
				else
				{
					horizontalCount++;
					spaceCount = 0;
				}
			}
		}
		finally
		{
			// Runs on every exit, including the return from inside the search.
			logger.debug("fillGrid took " + timer.getTime());
		}
	}


	/**
	 * Row and column of the top-left cell of the block that fillGrid filled.
	 */
	public static class GridCoordinates
	{
		private final int rowIndex;
		private final int colIndex;

		public GridCoordinates(int rowIndex, int colIndex)
		{
			this.rowIndex = rowIndex;
			this.colIndex = colIndex;
		}

		public int getColIndex()
		{
			return colIndex;
		}

		public int getRowIndex()
		{
			return rowIndex;
		}
	}
}
