/*
 * Splits a string into consecutive runs whose characters are all covered by the same set of
 * StorehouseTextModifier ranges. chonk walks the string one character at a time, asks
 * getRelativeModifiers which modifiers cover that index, and closes the current TextChonk whenever
 * that set changes. E.g. "abcd" with one modifier over 1..2 yields "a" with none, "bc" with it,
 * and "d" with none.
 */
package com.elsanor.core.data;

import com.elsanor.core.data.bean.StorehouseTextModifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextChonker
{
	private static final Logger logger = LoggerFactory.getLogger(TextChonker.class);

	public static List<TextChonk> chonk(String body, Collection<StorehouseTextModifier> modifiers)
	{
		List<TextChonk> chonkedList = new ArrayList<>();

		StringBuilder chonks = new StringBuilder();
		Set<StorehouseTextModifier> relevantModifiers = new HashSet<>();
		for (int x = 0; x < body.length(); x++)
		{
			// See which modifiers are one the current chonk
			Set<StorehouseTextModifier> thisIterationModifiers = getRelativeModifiers(x, modifiers);

			// Set the first chonks modifiers
			if (chonks.length() == 0)
				relevantModifiers.addAll(thisIterationModifiers);

			// Set equality decides the split, so it depends on how StorehouseTextModifier defines
			// equals and hashCode.
			if (!relevantModifiers.equals(thisIterationModifiers))
			{
				chonkedList.add(new TextChonk(chonks.toString(), relevantModifiers));
				// Clearing is safe because TextChonk copied the set in its constructor.
				relevantModifiers.clear();
				chonks.setLength(0);
				relevantModifiers.addAll(thisIterationModifiers);
			}

			chonks.append(body.charAt(x));
		}

		// An empty body never enters the loop and returns an empty list.
		if (chonks.length() > 0)
			chonkedList.add(new TextChonk(chonks.toString(), relevantModifiers));

		return chonkedList;
	}

	public static Set<StorehouseTextModifier> getRelativeModifiers(int charIndex, Collection<StorehouseTextModifier> modifiers)
	{
		Set<StorehouseTextModifier> relativeModifiers = new HashSet<>();
		for (StorehouseTextModifier modifier : modifiers)
		{
			// Both range ends are inclusive, so a modifier from 3 to 3 covers exactly one
			// character.
			if (modifier.getRangeStart() <= charIndex && modifier.getRangeEnd() >= charIndex)
				relativeModifiers.add(modifier);
		}

		return relativeModifiers;
	}

	public static class TextChonk
	{
		private final String chonk;
		private final Set<StorehouseTextModifier> relaventTextModifiers;

		public TextChonk(String chonk, Set<StorehouseTextModifier> relaventTextModifiers)
		{
			this.chonk = chonk;
			this.relaventTextModifiers = new HashSet<>(relaventTextModifiers);
		}

		public String getChonk()
		{
			return this.chonk;
		}

		public Set<StorehouseTextModifier> getRelaventTextModifiers()
		{
			return relaventTextModifiers;
		}
	}
}
