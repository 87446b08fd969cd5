/*
 * Wraps a JSON record with an id, key and name. The key is kept in the inherited description
 * field, and the record is written as pretty lines or CSV, with optional column prefixes.
 */
package com.galdalin.tempo.cli.entities;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.IdNameDescriptionEntity;

public class IdNameKeyEntity extends IdNameDescriptionEntity {
    public IdNameKeyEntity(JSONObject json) {
        super(json);
        // Overwrites the inherited description with the JSON "key" value; getKey and setKey read
        // and write this same field.
        setDescription(JsonUtils.getString(json, "key"));
    }

    public static void appendCsvHeader(StringBuilder buffer) {
        buffer.append("\"Id\",\"Key\",\"Name\"");
    }

    public static void appendCsvHeader(StringBuilder buffer, String prefix) {
        // With prefix "Account" the header reads "Account Id","Account Key","Account Name", in the
        // column order that appendCsv writes.
        buffer.append("\"" + prefix + " Id\",\"" + prefix + " Key\",\"" + prefix + " Name\"");
    }

    @Override
    public void appendFormattedOutput(StringBuilder buffer) {
        PrettyUtils.appendLine(buffer, "Id", getIdString());
        PrettyUtils.appendLine(buffer, "Key", getKey());
        PrettyUtils.appendLine(buffer, "Name", getName());
    }

    public void appendFormattedOutput(StringBuilder buffer, String prefix) {
        PrettyUtils.appendLine(buffer, prefix + " id", getId());
        PrettyUtils.appendLine(buffer, prefix + " key", getKey());
        PrettyUtils.appendLine(buffer, prefix + " name", getName());
    }

    @Override
    public void appendCsv(StringBuilder buffer) {
        // Only the last column omits the trailing comma, so the caller decides what follows the
        // row.
        CliUtils.appendDoubleQuoteStringWithComma(buffer, getId());
        CliUtils.appendDoubleQuoteStringWithComma(buffer, getKey());
        CliUtils.appendDoubleQuoteString(buffer, getName());
    }

    public String getKey() {
        return description;
    }

    public void setKey(String key) {
        setDescription(key);
    }
}
