/*
 * Mapper methods reading and writing identity records and the authority strings attached to an
 * account id.
 */
package co.melnoria.plantview.local.components.repository;

import co.melnoria.plantview.local.components.domain.Identity;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
public interface IdentityRepository {

    Identity selectIdentity(@Param("accountId") String accountId);
    boolean existsIdentity(@Param("accountId") String accountId);
    Identity selectIdentityByUsername(@Param("username") String username);
    List<Identity> listIdentity();
    List<String> listIdentityIds();

    void insertIdentity(Identity identity);
    void updateIdentity(Identity identity);
    void updateLastAuthentication(Identity identity);
    void truncateIdentity(@Param("accountId") String accountId);

    void bulkInsertAuthorities(@Param("accountId") String accountId, @Param("authorities") List<String> authorities);
    void insertMissingAuthorities(@Param("accountId") String accountId, @Param("authorities") List<String> authorities);
    void truncateAuthorities(@Param("accountId") String accountId);
    void deleteMissingAuthorities(@Param("accountId") String accountId, @Param("authorities") List<String> authorities);

    /**
     * Boxed Boolean return: null comes back when no identity row has this account id, as well as
     * when the column itself is NULL.
     */
    @Select("SELECT auditing_active FROM identities WHERE account_id=#{accountId}")
    Boolean isAuditingActive(@Param("accountId") String accountId);
}
