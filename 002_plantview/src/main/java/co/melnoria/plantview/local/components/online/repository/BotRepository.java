/*
 * MyBatis mapper for bot company rows: each @Param name binds an argument to the same-named
 * parameter of the mapped SQL, and each listing, selection, bulk insert and deletion is scoped by
 * a partition key.
 */
package co.melnoria.plantview.local.components.online.repository;

import co.melnoria.plantview.local.components.online.domain.BotCompany;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface BotRepository {

	public List<BotCompany> listBotCompanies(@Param("partitionKey") String partitionKey);
	
	public BotCompany selectBotCompany(@Param("partitionKey") String partitionKey, @Param("companyId") String companyId);

	public void declareBotCompanySyncDataTempTable();

	public void dropBotCompanySyncDataTempTable();

	public void bulkInsertBotCompanySyncDataTemp(@Param("partitionKey") String partitionKey,
			@Param("companies") List<BotCompany> companies);

	public void mergeBotCompanySyncData();

	public void deleteBotCompany(@Param("partitionKey") String partitionKey, @Param("companyId") String companyId);

}
