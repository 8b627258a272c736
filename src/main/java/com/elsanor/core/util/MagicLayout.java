package com.elsanor.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lays out a sequence of {@link InputItem}s using layout patterns ({@link Fragment}s of {@link ElementAttribute}s)
 * taken from a {@link Variety}. Text items get a block of their own; runs of media items are covered by fragments
 * chosen according to how well they fit the items, falling back to a block when no fragment fits.
 */
public class MagicLayout {
	
	private static final Logger logger = LoggerFactory.getLogger(MagicLayout.class);
	
	private final Collection<InputItem> items;
	private final Variety variety;
	/**
	 * Each instance fills its own list, so concurrent calls never share results.
	 */
	private volatile List<ElementAttribute> results;
	
	public MagicLayout(Collection<InputItem> items, Variety variety) {
		this.items = items;
		this.variety = variety;
		results = new ArrayList<ElementAttribute>();
	}
	
	/**
	 * Does an arbitrary plot of a layout pattern over the data items.
	 * @param items The items to lay out.
	 * @param variety The variety of layout to consider.
	 * @return A list of ElementAttributes which can be used to subsequently layout the data items.
	 */
	public static List<ElementAttribute> elementAttributes(Collection<InputItem> items, Variety variety) {
		MagicLayout e = new MagicLayout(items, variety);
		e.performLayout();
		return e.results;
	}
	
	/**
	 * Attempts to layout the items for the current pass using the variety described.
	 */
	private void performLayout() {
		logger.debug("Starting magic layout pass! ******");
				
		List<InputItem> currentMediaQueue = new ArrayList<InputItem>();
		
		// Input order is kept. Queued media is flushed before each text item, and the items'
		// mediaType must not be null.
		for (InputItem i : items) {
			if (i.mediaType.equals("text")) {
				handleLayoutForMediaItems(currentMediaQueue);
				currentMediaQueue.clear();
				handleLayoutForTextItem(i);
			} else {
				currentMediaQueue.add(i);
			}
		}
		
		handleLayoutForMediaItems(currentMediaQueue);
	}
	
	private void handleLayoutForTextItem(InputItem i) {
		// Every text item gets the same 6x2 block.
		Size sz = new Size(6.0,2.0);
		ElementAttribute text = new ElementAttribute("block", sz, true);
		results.add(text);
	}
	
	private void handleLayoutForMediaItems(List<InputItem> mediaQueue) {
		// Each pass removes at least one item, so the loop always ends. A chosen fragment never
		// exceeds the queue size, because supportsItems requires at least as many items as
		// attributes.
		while(mediaQueue.size() > 0) {
			List<Fragment> possibleLayouts = variety.layoutFragmentsCompatibleWithItems(mediaQueue);
	
			List<Double> cumulxProbScore = new ArrayList<Double>();
			for (Fragment l : possibleLayouts)
				cumulxProbScore.add(l.scoreForItems(mediaQueue));
			
			double total = 0.0;
			for (Double d : cumulxProbScore)
				total += d;
			
			double selection = Math.random() * total;
			
			// pick the fragment whose score range contains the selection
			double prevSum = 0.0;
			Fragment selectedFragment = null;
			int i;
			for (i=0; i < possibleLayouts.size(); i++) {
				// Each fragment owns the range [prevSum, prevSum + score). A zero score gives an
				// empty range, so that fragment is never chosen.
				if (selection >= prevSum && selection < prevSum + cumulxProbScore.get(i)) {
					selectedFragment = possibleLayouts.get(i);
					break;
				}
				
				prevSum += cumulxProbScore.get(i);
			}
			
			int usedItems;
			// No compatible fragment, or no range hit, falls back to a single block that consumes
			// one item.
			if (selectedFragment == null) {
				Size sz = new Size(6.0,2.0);
				ElementAttribute text = new ElementAttribute("block", sz, true);
				results.add(text);
				usedItems = 1;
			} else {
				results.addAll(selectedFragment.elementAttributes);
				usedItems = selectedFragment.elementAttributes.size();
			}
			
			// the described layout represents the resulting items that will be used, so we must
			// remove those from the queue and start again.
			mediaQueue.subList(0, usedItems).clear();
		}
	}
	
	/**
	 * The InputItem is the items to be laid out as they would be described to the layout function.
	 */
	public static class InputItem {
		String mediaType;
		Size mediaSize;
		
		/**
		 * Constructor
		 * @param type The type of media coming in.
		 * @param size The size values.
		 */
		public InputItem(String type, Size size) {
			mediaType = type;
			mediaSize = size;
		}
		
		public String getMediaType() {
			return mediaType;
		}
		
		public Size getMediaSize() {
			return mediaSize;
		}
	}
	
	public static class ElementAttribute {
		String layoutType;
		Size gridSize;
		boolean supportVideo;
		
		public ElementAttribute(String layoutType, Size gridSize, boolean supportVideo) {
			this.layoutType = layoutType;
			this.gridSize = gridSize;
			this.supportVideo = supportVideo;
		}
		
		static ElementAttribute grid(double width, double height) {
			return new ElementAttribute("grid", new Size(width,height), false);
		}
		
		static ElementAttribute gridWithVideo(double width, double height) {
			return new ElementAttribute("grid", new Size(width,height), true);
		}
		
		/**
		 * Text never fits a cell, video fits only a video-capable cell, and every other type fits.
		 */
		public boolean supportsItem(InputItem item) {
			if (item.mediaType.equals("text"))
				return false;
			
			if (item.mediaType.equals("video") && !supportVideo)
				return false;
			
			return true;
		}
		
		public Size getGridSize() {
			return gridSize;
		}
		
		public String getLayoutType() {
			return layoutType;
		}
	}
	
	static class Fragment {
		List<ElementAttribute> elementAttributes;

		Fragment(List<ElementAttribute> attrs) {
			elementAttributes = attrs;
		}
		
		/**
		 * Each grid cell contributes max(1 - 4*|item aspect - cell aspect|, 0)/n, so a fragment
		 * scores between 0 and 1. A 4x3 item in a 4x3 cell adds 1, and in a 3x3 cell adds 0.
		 */
		double scoreForItems(List<InputItem> items) {
			double score = 0.0;
			
			if (supportsItems(items)) {
				for (int i=0; i < elementAttributes.size(); i++) {
					InputItem item = items.get(i);
					ElementAttribute elemAttr = elementAttributes.get(i);
					
					if (elemAttr.layoutType == "grid") {
						// scores how closely the item's aspect ratio matches the grid cell's aspect ratio
						score += Math.max(1.0 - (Math.abs(((item.mediaSize.getWidth() / item.mediaSize.getHeight()) - (elemAttr.gridSize.getWidth() / elemAttr.gridSize.getHeight()))) * 4.0), 0.0) / elementAttributes.size();
					}
				}
				
			}
			
			return score;
		}

		/**
		 * Compares attributes to the head of the queue position by position. An empty fragment
		 * never matches.
		 */
		boolean supportsItems(List<InputItem> items) {
			if (elementAttributes.size() == 0 || items.size() < elementAttributes.size())
				return false;
			
			for (int i=0; i < elementAttributes.size(); i++) {
				InputItem item = items.get(i);
				
				if (!elementAttributes.get(i).supportsItem(item))
					return false;
			}
			
			return true;
		}
	}
	
	public static class Variety {
		public static Variety defaultVariety = new Variety();
		
		/**
		 * Fragment does not override equals, so identical patterns registered twice stay as
		 * separate entries and double that pattern's chance. HashSet iteration order also decides
		 * where each score range falls.
		 */
		Set<Fragment> layoutFragments;
		
		{
			layoutFragments = new HashSet<Fragment>();
		}

		
		void addFragment(Fragment fragment) {
			layoutFragments.add(fragment);
		}
		
		void removeFragment(Fragment fragment) {
			layoutFragments.remove(fragment);
		}
		
		void addFragments(List<Fragment> fragments) {
			layoutFragments.addAll(fragments);
		}
		
		void addElementAttributes(ElementAttribute... attrs) {
			Fragment f = new Fragment(Arrays.asList(attrs));
			layoutFragments.add(f);
		}
		
		List<Fragment> layoutFragmentsCompatibleWithItems(List<InputItem> items) {
			List<Fragment> ret = new ArrayList<Fragment>();
			
			for (Fragment f : layoutFragments) {
				if (f.supportsItems(items))
					ret.add(f);
			}
			
			return ret;
		}
		
		static {
			// Runs after defaultVariety is assigned above. Plain grid cells reject video, so a
			// video item needs a gridWithVideo cell at the matching position.
			defaultVariety.addElementAttributes(ElementAttribute.grid(2.0, 2.0), ElementAttribute.gridWithVideo(4.0, 4.0), ElementAttribute.grid(2.0, 2.0));

			defaultVariety.addElementAttributes(ElementAttribute.gridWithVideo(4.0, 3.0), ElementAttribute.grid(2.0, 3.0));
			
			defaultVariety.addElementAttributes(ElementAttribute.grid(3.0, 3.0), ElementAttribute.grid(3.0, 3.0));
			
			defaultVariety.addElementAttributes(ElementAttribute.grid(3.0, 3.0), ElementAttribute.grid(3.0, 6.0), ElementAttribute.grid(3.0, 6.0), ElementAttribute.grid(3.0, 3.0));
			defaultVariety.addElementAttributes(ElementAttribute.grid(3.0, 6.0), ElementAttribute.grid(3.0, 3.0), ElementAttribute.grid(3.0, 6.0), ElementAttribute.grid(3.0, 3.0));

			defaultVariety.addElementAttributes(ElementAttribute.grid(3.0, 5.0), ElementAttribute.grid(3.0, 5.0));			

			defaultVariety.addElementAttributes(ElementAttribute.gridWithVideo(4.0, 4.0), ElementAttribute.grid(2.0, 2.0), ElementAttribute.grid(2.0, 2.0));
			
			defaultVariety.addElementAttributes(ElementAttribute.grid(2.0, 4.0), ElementAttribute.gridWithVideo(4.0, 4.0), ElementAttribute.gridWithVideo(4.0, 4.0), ElementAttribute.grid(2.0, 4.0));

			defaultVariety.addElementAttributes(ElementAttribute.grid(2.0, 4.0), ElementAttribute.grid(4.0, 2.0), ElementAttribute.grid(4.0, 2.0));
			defaultVariety.addElementAttributes(ElementAttribute.grid(3.0, 4.0), ElementAttribute.grid(3.0, 3.0), ElementAttribute.grid(3.0, 4.0), ElementAttribute.grid(3.0, 3.0));

			defaultVariety.addElementAttributes(ElementAttribute.gridWithVideo(6.0, 6.0));

			defaultVariety.addElementAttributes(ElementAttribute.grid(2.0, 4.0), ElementAttribute.grid(4.0, 2.0),  ElementAttribute.grid(4.0, 2.0));
			defaultVariety.addElementAttributes(ElementAttribute.grid(4.0, 2.0), ElementAttribute.grid(2.0, 4.0), ElementAttribute.grid(4.0, 2.0));
			defaultVariety.addElementAttributes(ElementAttribute.grid(3.0, 2.0), ElementAttribute.grid(3.0, 4.0), ElementAttribute.grid(3.0, 2.0));
			defaultVariety.addElementAttributes(ElementAttribute.grid(3.0, 4.0), ElementAttribute.grid(3.0, 2.0), ElementAttribute.grid(3.0, 2.0));
			defaultVariety.addElementAttributes(ElementAttribute.gridWithVideo(4.0, 4.0), ElementAttribute.grid(2.0, 2.0), ElementAttribute.grid(2.0, 2.0));
			defaultVariety.addElementAttributes(ElementAttribute.gridWithVideo(4.0, 4.0), ElementAttribute.grid(2.0, 2.0), ElementAttribute.grid(2.0, 2.0));
			defaultVariety.addElementAttributes(ElementAttribute.grid(2.0, 2.0), ElementAttribute.gridWithVideo(4.0, 4.0), ElementAttribute.grid(2.0, 2.0));

			defaultVariety.addElementAttributes(ElementAttribute.grid(2.0, 2.0), ElementAttribute.gridWithVideo(4.0, 4.0), ElementAttribute.grid(2.0, 2.0));
		}
	}
}
