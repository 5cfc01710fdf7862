/*
 * Reads every row of cube_faces, mapping the face and suffixes columns onto CubeFace by property
 * name.
 */
package co.melnoria.plantview.local.components.repository;

import co.melnoria.plantview.local.components.domain.CubeFace;

import java.util.List;

import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
public interface CubeFaceRepository {

    String SELECT = "SELECT face, suffixes FROM cube_faces";

    @Select(SELECT)
    List<CubeFace> listCubeFace();

}
