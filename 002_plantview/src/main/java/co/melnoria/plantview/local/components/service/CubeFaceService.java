/*
 * Builds, from every cube face row, a map from suffix position to the (face, suffix) pairs found
 * at that position, reading each face's suffixes as a list split on the pipe character.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.structure.Tuple;
import co.melnoria.plantview.local.components.domain.CubeFace;
import co.melnoria.plantview.local.components.repository.CubeFaceRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@Transactional(readOnly = true)
public class CubeFaceService {

	@Autowired
	CubeFaceRepository cubeFaceRepository;

	public Map<Integer, List<Tuple<String, String>>> suffixMap() {
		List<CubeFace> cubeFaceList = cubeFaceRepository.listCubeFace();
		Map<Integer, List<Tuple<String, String>>> suffixMap = new HashMap<>();
		String[] suffixes;
		for (CubeFace cubeFace : cubeFaceList) {
			// For example, a face whose suffixes are "x|y" adds (face, "x") under key 0 and (face,
			// "y") under key 1. Within a key, pairs follow the order returned by listCubeFace.
			suffixes = StringUtils.delimitedListToStringArray(cubeFace.getSuffixes(), "|");
			for (int i = 0; i < suffixes.length; i++) {
				Integer ii = i;
				List<Tuple<String, String>> tuples = suffixMap.get(ii);
				if (tuples == null) {
					tuples = new ArrayList<>();
					suffixMap.put(ii, tuples);
				}
				tuples.add(new Tuple<>(cubeFace.getFace(), suffixes[i]));
			}
		}
		return suffixMap;
	}
}
