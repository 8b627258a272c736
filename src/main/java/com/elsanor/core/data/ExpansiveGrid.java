/*
 * Boolean occupancy grid with a fixed number of columns whose rows grow on demand: reading or
 * writing a row past a column's current length pads that column with false. setValue also records
 * filledRow, the row most recently seen to be true in every column.
 */
package com.elsanor.core.data;

import java.util.ArrayList;
import java.util.List;

public class ExpansiveGrid
{
	private int filledRow = 0;
	private List<List<Boolean>> grid;

	public ExpansiveGrid(int width)
	{
		this.grid = new ArrayList<List<Boolean>>();
		for (int x = 0; x < width; x++)
			this.grid.add(new ArrayList<Boolean>());
	}

	public boolean getValueAt(int row, int col)
	{
		// The outer list is indexed by column, so col outside 0..width-1 throws
		// IndexOutOfBoundsException, while any non-negative row is valid and reads as false until
		// set.
		List<Boolean> gridRow = this.grid.get(col);
		while (gridRow.size() <= row)
			gridRow.add(false);

		return gridRow.get(row);
	}

	public void setValue(int row, int col, boolean value)
	{
		List<Boolean> gridRow = this.grid.get(col);
		while (gridRow.size() <= row)
			gridRow.add(false);
		gridRow.set(row, value);

		// Set the filled row
		boolean filled = true;
		// getValueAt pads every shorter column up to this row as a side effect of the check.
		for (int x = 0; x < this.grid.size(); x++)
		{
			if (getValueAt(row, x) == false)
			{
				filled = false;
				break;
			}
		}

		// filledRow takes the row just written even if a higher-numbered row was full earlier, and
		// it is never cleared when a cell is later set back to false.
		if (filled)
			this.filledRow = row;
	}

	public int getFilledRow()
	{
		return filledRow;
	}

	public int getWidth()
	{
		return this.grid.size();
	}
}
