/*
 * Writes a small semicolon CSV, runs DataProcess.process into an XML file and checks lines by
 * index. The name elements come first, in Swedish sort order, and their positions are the hex
 * indices. They are followed by one br element per breed, with %ALL% first.
 */
package com.brarobex.android.agria;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DataProcess: the names CSV to the names XML that Data reads. */
public class DataProcessTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesSortedNamesAndHexIndexListsPerBreedAndGender() throws Exception
	{
		List<String> csv = new ArrayList<>();
		csv.add("namn;kön;ras;antal");
		for(int i = 0; i < 12; i++)
			csv.add(String.format("N%02d;Tik;Tax;%d", i, i + 1)); // N00 .. N11, counts 1 .. 12
		csv.add("Ärtan;Hanhund;Labrador;50");
		// "Hanhund" and "hane" both count as male, as Labrador's am list shows.
		csv.add("Alfons;hane;Labrador;1");
		File in = tmp.newFile("hund.csv");
		File out = tmp.newFile("hund.xml");
		Files.write(in.toPath(), csv, StandardCharsets.UTF_8);

		DataProcess.process(in.getPath(), out.getPath());

		List<String> xml = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
		// Swedish order: Alfons (0), N00 .. N11 (1 .. c), Ärtan (d) after Z
		assertEquals("<nm nm=\"Alfons\"/>", xml.get(2));
		assertEquals("<nm nm=\"N11\"/>", xml.get(14));
		assertEquals("<nm nm=\"Ärtan\"/>", xml.get(15));
		// tb keeps the ten highest counts, largest first: d (Ärtan, 50), then c down to 4 (N11
		// with 12 down to N03 with 4). tm and tf split the ranking by gender, and ab, am and af
		// list the same names in index order.
		assertEquals("<br nm=\"%ALL%\" tb=\"d,c,b,a,9,8,7,6,5,4\" tm=\"d,0\" tf=\"c,b,a,9,8,7,6,5,4,3\""
				+ " ab=\"0,1,2,3,4,5,6,7,8,9,a,b,c,d\" am=\"0,d\" af=\"1,2,3,4,5,6,7,8,9,a,b,c\"/>", xml.get(16));
		assertEquals("<br nm=\"Labrador\" tb=\"d,0\" tm=\"d,0\" tf=\"\" ab=\"0,d\" am=\"0,d\" af=\"\"/>", xml.get(17));
		assertEquals("<br nm=\"Tax\" tb=\"c,b,a,9,8,7,6,5,4,3\" tm=\"\" tf=\"c,b,a,9,8,7,6,5,4,3\""
				+ " ab=\"1,2,3,4,5,6,7,8,9,a,b,c\" am=\"\" af=\"1,2,3,4,5,6,7,8,9,a,b,c\"/>", xml.get(18));
		assertEquals("</data>", xml.get(19));
	}
}
