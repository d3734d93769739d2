package app.table;

import app.license.operation.ReplicaOperation;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

/**
 * One operation of a replica batch: its queue or server id, timestamp, SQL text (the value,
 * parsed on the way in), mapping properties, operation id text and type, and for batches of
 * version 2 the end flag and value. Records read from the outgoing queue also carry the result
 * of that read (0 ok, 202 queue empty, 220 error) and its error detail.
 */
public final class Record {
    public final ReplicaOperation operation;
    public int id;
    public int batchIndex;
    public int result;
    public String errorDetail = "";
    public String timestamp = "";
    public String value = "";
    public String operationText = "";
    public int operationType = -1;
    public int status = -1;
    public Map properties = new Hashtable();
    public boolean end;
    public int endValue;

    public Record(String rowIdColumn) {
        this.operation = new ReplicaOperation(rowIdColumn);
    }

    /** Sets the SQL text and parses it; the status is then its operation type, or -1. */
    public void setValue(String value) {
        this.value = value == null ? "" : value;
        this.status = operation.parse(this.value);
        this.operationType = status;
    }

    public String getValue() {
        return value;
    }

    public void setSql(String sql) {
        setValue(sql);
    }

    public String getSql() {
        return value;
    }

    public int getStatus() {
        return status;
    }

    /** The record as raw content: its SQL text as bytes, for encoded batches. */
    public Record getRecordData() {
        return this;
    }

    public byte[] getContent() {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public void setContent(byte[] content) {
        setValue(new String(content, StandardCharsets.UTF_8));
    }

    public ReplicaOperation getReplicaOperation() {
        return operation;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setRowId(int rowId) {
        this.id = rowId;
    }

    public int getRowId() {
        return id;
    }

    public void setBatchIndex(int batchIndex) {
        this.batchIndex = batchIndex;
    }

    public int getBatchIndex() {
        return batchIndex;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp == null ? "" : timestamp.trim();
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setOperId(String operId) {
        this.operationText = operId;
    }

    public void setOperationText(String operationText) {
        this.operationText = operationText;
    }

    public String getOperationText() {
        return operationText;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setMap(Map map) {
        this.properties = map == null ? new Hashtable() : map;
    }

    public void setProperties(Map properties) {
        setMap(properties);
    }

    public Map getProperties() {
        return properties;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEndValue(int endValue) {
        this.endValue = endValue;
    }

    public int getEndValue() {
        return endValue;
    }
}
