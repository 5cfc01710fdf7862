package co.melnoria.plantview.local.components.hotspots.csv.preview;

import co.melnoria.components.number.DecimalUtils;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.csv.reader.HotspotCSVReaderConfig;
import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspot;
import co.melnoria.plantview.local.components.service.LayerLocatorService;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.projects.domain.Coords;

import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Preview handler that refuses a hotspot when it lies outside the configured bounding box or
 * repeats a position already held by the same title.
 */
public class PlaceHotspotPreviewHandler extends HotspotPreviewHandler {
	
	/**
	 * Optional bounding box where each null limit leaves that side open, so with all four null
	 * every hotspot passes.
	 */
	public static class HotspotPositionBoundChecker{
		
		private Double xMin, yMin, xMax, yMax;

		public HotspotPositionBoundChecker(Double xMin, Double yMin, Double xMax, Double yMax) {
			this.xMin = xMin;
			this.yMin = yMin;
			this.xMax = xMax;
			this.yMax = yMax;
		}
		
		public static HotspotPositionBoundChecker from(Double xMin, Double yMin, Double xMax, Double yMax) {
			return new HotspotPositionBoundChecker(xMin, yMin, xMax, yMax);
		}
		
		public boolean inBounds(ImportedHotspot hotspot) {
			if (xMin != null && DecimalUtils.isLessThan(hotspot.getX(), xMin)) return false;
			if (xMax != null && DecimalUtils.isGreaterThan(hotspot.getX(), xMax)) return false;
			if (yMin != null && DecimalUtils.isLessThan(hotspot.getY(), yMin)) return false;
			if (yMax != null && DecimalUtils.isGreaterThan(hotspot.getY(), yMax)) return false;
			return true;
		}
		
		@Override
		public String toString() {
			// Lists only the limits that are set, for example "xMin=0.0, yMax=10.0", to build the
			// refusal message.
			return Stream.of(new AbstractMap.SimpleEntry<>("xMin", xMin), new AbstractMap.SimpleEntry<>("yMin", yMin), 
					new AbstractMap.SimpleEntry<>("xMax", xMax), new AbstractMap.SimpleEntry<>("yMax", yMax))
				.filter(e -> e.getValue() != null)
				.map(e -> e.getKey().concat("=").concat(String.valueOf(e.getValue())))
				.collect(Collectors.joining(", "));
		}
		
	}

	/**
	 * Positions per title that are already taken. It keeps state across rows, because process adds
	 * every accepted position to it.
	 */
	private Map<String, List<Coords>> coordsMap;
	private HotspotPositionBoundChecker boundChecker;
	
	public PlaceHotspotPreviewHandler(ProjectMerged merged, InputStream inputStream, HotspotCSVReaderConfig config,
			ProjectElementService elementService) {
		super(merged, inputStream, config, elementService);
	}

	@Override
	protected void prepare(HotspotPreviewContext context) {
		Optional<LayerLocatorService> locatorServiceOpt = 
				elementService.selectLayerLocatorService(merged, context.getElementUuid());
		// Se non esiste l'elemento o il sistema di coordinate, non è possibile procedere
		if (!locatorServiceOpt.isPresent() || locatorServiceOpt.get().notValid()) {
			throw new RuntimeException("Coordinates system is missing");
		}
		// Mappa che tiene le posizioni persistite o processate correttamente in modo da identificare con
		// facilità duplicazioni su uno stesso punto
		// L'insieme dei punti del layer da tenere per confronto dipende dalla presenza della 
		// volontà di sostituire i punti nel layer oppure no.
		// Se si vogliono sostituire, allora la lista è vuota, e verranno aggiunti tutti quelli ammessi
		// dal filtro
		if (context.isReplaceSpatialCoords()) {
			coordsMap = new HashMap<>();
		} else {
			// Altrimenti, dovremmo considerare le posizioni già presenti
			coordsMap = elementService.listElementHotspotByElementId(
							context.getProjectMerged(), context.getProjectElementId())
					.stream()
					.filter(peh -> validCoords(peh.getCoords()))
					.collect(Collectors.groupingBy(peh -> peh.getTitle(), 
							Collectors.mapping(peh -> peh.getCoords(), Collectors.toList())));
		}
		// Bounds come from the reader config, not from the context, and are built once per
		// preview.
		boundChecker = HotspotPositionBoundChecker.from(
				config.getxMin(), config.getyMin(), config.getxMax(), config.getyMax());
	}
	
	@Override
	protected boolean process(HotspotPreviewContext context, ImportedHotspot hotspot, int counter) {
		// Controlla che le coordinate siano nel bounding box richiesto (se richiesto)
		if (!boundChecker.inBounds(hotspot)) {
			// Aggiungi una registrazione al risultato per segnalare l'anomalia
			previewResult.addImportedHotspotRefused(counter, hotspot, "Hotspot x=" + hotspot.getX() 
				+ ", y=" + hotspot.getY() + " is not included in the requested " 
				+ boundChecker.toString() + " bounds");
			// The bound check runs first, so an out-of-bounds row never claims a position in
			// coordsMap.
			return false;
		}
		// Recuperiamo le coordinate per riferimento all'interno della lista
		// - se non esiste per titolo, allora viene inizializzata
		// - se ha già coordinate viene aggiunta al numero di quelle ammesse
		List<Coords> existingCoords = coordsMap.computeIfAbsent(hotspot.getTitle(), title -> new ArrayList<>());
		// Z stays null when the hotspot has none, while X and Y are always converted to Double.
		Coords coords = Coords.of(hotspot.getX().doubleValue(), hotspot.getY().doubleValue(), 0d);
		coords.setZ(Optional.ofNullable(hotspot.getZ()).map(z -> z.doubleValue()).orElse(null));
		// Verifica se le coordinate sono già presenti per lo stesso titolo
		boolean found = existingCoords
				.stream()
				.filter(c -> equalCoords(c, coords))
				.findFirst()
				.isPresent();
		if (found) {
			// Aggiungi una registrazione al risultato per segnalare l'anomalia
			previewResult.addImportedHotspotRefused(counter, hotspot, 
					"Hotspot already placed at x=" + hotspot.getX() + ", y=" + hotspot.getY());
			return false;
		}
		// Altrimenti registra la nuova coordinata
		existingCoords.add(coords);
		// The position is now recorded, so a later row with the same title and equal coordinates
		// is refused.
		return true;
	}
	
	/**
	 * Stored hotspots lacking X or Y are left out of the duplicate comparison.
	 */
	private boolean validCoords(Coords coords) {
		return coords != null && coords.getX() != null && coords.getY() != null;
	}
	
}
