package co.melnoria.plantview.local.components.hotspots.csv.reader;

/**
 * Interfaccia generica per la lettura di hotspot da file CSV
 * 
 */
public interface HotspotCSVReader<T> {

	/**
	 * Iterator-style contract, where hasNext() guards each call to next().
	 */
	boolean hasNext();

	T next();
	
	int getCounter();
}
