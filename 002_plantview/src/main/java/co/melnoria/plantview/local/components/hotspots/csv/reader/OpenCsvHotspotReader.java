/*
 * Reads hotspot rows from a CSV stream through OpenCSV, splitting fields on the configured
 * delimiter. The stream is decoded through a UnicodeReader given ISO-8859-1, then buffered, and
 * the resulting CSVIterator is stored in the iterator field that the parent class declares.
 */
package co.melnoria.plantview.local.components.hotspots.csv.reader;

import co.melnoria.components.io.UnicodeReader;

import com.opencsv.CSVIterator;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Implementazione dell'interfaccia HotspotCSVReader che utilizza la libreria OpenCsv come tecnologia sottostante.
 */
public class OpenCsvHotspotReader extends AbstractHotspotCSVReader {

	public OpenCsvHotspotReader(InputStream inputStream, HotspotCSVReaderConfig config) throws IOException {
		super(config);
        CSVParser cvsParser = new CSVParserBuilder().withSeparator(config.getDelimiter()).build();
		CSVReader cvsReader = new CSVReaderBuilder(
				new BufferedReader(
					new UnicodeReader(inputStream, StandardCharsets.ISO_8859_1))
			).withCSVParser(cvsParser).build();
	    // CSVIterator reads the first row as soon as it is built, which is why this constructor
	    // can throw IOException.
	    iterator = new CSVIterator(cvsReader);
	}

}
