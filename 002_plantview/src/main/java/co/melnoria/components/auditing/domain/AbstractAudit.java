/*
 * Base of all audit records: it holds the account id and gives every subclass a reflective
 * toString.
 */
package co.melnoria.components.auditing.domain;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Fields are serialized directly, so subclasses need no getters just to be sent.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public abstract class AbstractAudit implements Audit {

	private String accountId;

	@Override
	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	@Override
	public String toString() {
		// Reflection picks up subclass fields too, so an AuditMvc prints as
		// AuditMvc[accountId=..,className=..,...] without its own toString.
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
