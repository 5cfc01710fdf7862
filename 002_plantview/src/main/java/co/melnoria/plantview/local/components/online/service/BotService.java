/*
 * Replaces a partition's bot company rows in one transaction by staging them in a temporary table
 * and merging them. It also offers delete, single lookup, list and id-keyed map reads, each passed
 * straight to BotRepository. The sync steps must run in this order: declare the temp table, bulk
 * insert the companies in chunks, then merge. The finally block drops the temp table whether or
 * not the earlier steps failed.
 */
package co.melnoria.plantview.local.components.online.service;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.jdbc.statement.BulkStatement;
import co.melnoria.plantview.local.components.online.domain.BotCompany;
import co.melnoria.plantview.local.components.online.exceptions.BotException;
import co.melnoria.plantview.local.components.online.repository.BotRepository;
import co.melnoria.projects.domain.ProjectCompany;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BotService {

    @Autowired
    private BotRepository botRepository;

    /**
     * Any failure is rethrown as BotException, which must be unchecked since no throws clause is
     * declared. Spring's default rollback on unchecked exceptions then undoes the whole
     * transaction.
     */
    @Transactional
    public void synchronizeBotCompanies(String partitionKey, List<BotCompany> botCompanies) {
        try {
            botRepository.declareBotCompanySyncDataTempTable();

            BulkStatement.execute(botCompanies,
                    chunk -> botRepository.bulkInsertBotCompanySyncDataTemp(partitionKey, chunk));

            botRepository.mergeBotCompanySyncData();
        } catch (Throwable t) {
            throw new BotException("BotCompany sync error=" + ThrowableUtils.prettyPrintShort(t), t);
        } finally {
            botRepository.dropBotCompanySyncDataTempTable();
        }
    }

    public void deleteBotCompany(String partitionKey, String companyId) {
        botRepository.deleteBotCompany(partitionKey, companyId);
    }

    public BotCompany selectBotCompany(String partitionKey, String companyId) {
        BotCompany bot = botRepository.selectBotCompany(partitionKey, companyId);
        return bot;
    }

    public List<BotCompany> listBotCompanies(String partitionKey) {
        return botRepository.listBotCompanies(partitionKey);
    }

    /**
     * Keys are ProjectCompany ids. Collectors.toMap throws IllegalStateException if two listed
     * companies share an id.
     */
    public Map<String, BotCompany> mapBotCompanies(String partitionKey) {
        return listBotCompanies(partitionKey).stream()
                .collect(Collectors.toMap(ProjectCompany::getId, Function.identity()));
    }
}
