package com.torneria.mini.framework.searchengine.elasticsearch;

import com.torneria.mini.framework.data.queries.datastore.DataStoreQuery;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreRecordImpl;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreSearchResponse;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreSearchResponseImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.FilteredQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class is a client of Elasticsearch.
 * It talks to a Elasticsearch cluster server.
 * 
 *
 */
public final class MiniElasticsearchServer implements DataStoreElasticsearchServer {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MiniElasticsearchServer.class);
	
	private TransportClient client = null;
	private String [] ipList = null;
	/**
	 * The constructor always overwrites this default.
	 */
	private int port = 9300;
	private String clusterName = null;
	private String [] indexList = null;
	private String [] indexTypeList = null;
	private String dataStoreKey = null;
	private String [] dataStoreMappings = new String[0]; // used for a lot, so get it once

	// Metadata is stored outside of _source in ES
	private static final String[] metadata = 
		{"_id","_index", "_type", "_score"};

	/**
	 * Connect a client to the server
	 * @param _ipList
	 * @param _cluster
	 * @param _index
	 * @param _type
	 */
	public MiniElasticsearchServer(String[] _ipList, int _port, String _cluster,
			String[] _index, String[] _type, String _dataStoreKey) {
		this.ipList = _ipList;
		this.setPort(_port);
		this.clusterName = _cluster;
		this.indexList = _index;
		this.indexTypeList = _type;
		this.dataStoreKey = _dataStoreKey;
		
		// Sniffing lets the transport client find further cluster nodes beyond the listed
		// addresses. The cluster name must match the cluster's own name for nodes to be accepted.
		Settings settings = ImmutableSettings.settingsBuilder().put("client.transport.sniff", true)
				.put("cluster.name", _cluster).build();
		if (this.client == null) {
			this.client = new TransportClient(settings);
			// Every address uses the same port.
			for (String ip: _ipList) {
				this.client.addTransportAddress(new InetSocketTransportAddress(ip, _port));
			}
			
			LOGGER.info("Connect to the server " + Arrays.toString(_ipList) + " on the cluster " + _cluster);
			
	    	// The mappings are fetched over the new connection during construction, so a failing
	    	// state request propagates out of the constructor, after the client is closed. With no
	    	// types, dataStoreMappings stays empty. A non-empty type array requires a non-empty index
	    	// array.
	    	if (_type.length > 0) 
	    	// Mappings are read from the first index and type only
	    		try {
	    			this.dataStoreMappings = getMappings(_index[0], _type[0]);
	    		} catch (RuntimeException e) {
	    			this.client.close();
	    			throw e;
	    		}
		}
	}
	
	private void setPort(int _port) {
		this.port = _port;		
	}

	// Collects the sorted leaf field names of the mapping of the given index type.
	String[] getMappings(String index, String indexType) {

		HashSet<String> mappingSet = new HashSet<String>();	
	    // The state request is limited to the given index; the loop below walks whatever index
	    // metadata is returned.
	    ClusterState clusterState = client.admin().cluster()
		        .prepareState().setIndices(index).execute().actionGet()
		        .getState();
	    
	    Object[] inMetaData = clusterState.getMetaData().getIndices().values().toArray();

		for (int i = 0; i < inMetaData.length; i++) { 

			MappingMetaData metad = ((IndexMetaData) inMetaData[i]).mapping(indexType);
			if (metad != null) { // null when the index has no mapping for this type
				try {
					Map<String, Object> structure = metad.getSourceAsMap();
					if (structure != null) {
						// "properties" holds the top-level field definitions of the type's
						// mapping.
						Map props = (Map) structure.get("properties");
						if (props != null ) {
							HashSet<String> typeMappingList = getLeafNames(props, null);
							mappingSet.addAll(typeMappingList);
						}
					}	
				} catch (IOException e) {
					// A parse failure is printed and that index is skipped; the other indices
					// still contribute fields.
					e.printStackTrace();
				}					

			}
		}
		// convert to array type
		ArrayList<String> mappingList = new ArrayList<String>(mappingSet);
		// A HashSet has no defined order, so the names are sorted: {"name","addr.zip","addr.city"}
		// becomes ["addr.city","addr.zip","name"].
		Collections.sort(mappingList);

		// The result is an empty array, not null, when no mapping is found.
		return mappingList.toArray(new String[0]);
	}

	// Returns the dotted names of all leaf fields, descending into nested properties.
	private HashSet<String> getLeafNames(Map<String, Object> props, String prefix) {
		HashSet<String> names = new HashSet<String>();

		Set<String> keys = props.keySet();
		if (keys != null) {
			for (String key : keys) {
				if(StringUtils.equals(key, "properties")) continue; // dup of props

				// Each property value must be a map; any other value throws ClassCastException.
				Map<String, Object> fields = (Map<String, Object>) props.get(key);
				// At the top level the prefix is null, so the key stands alone; prefix "addr" with
				// key "city" gives "addr.city".
				String curPrefix = StringUtils.isBlank(prefix) ? key : prefix + "." + key;
				// Object fields carry their own "properties" and are descended into; anything else
				// is a leaf.
				if (fields.containsKey("properties")) {
					names.addAll(getLeafNames((Map<String, Object>)
							fields.get("properties"), curPrefix));
				} else {
					names.add(curPrefix);
				}
			}
		}
		return names;
	}
	
	/**
	 * Return the unique data store key in this index.
	 * 
	 * @return
	 */
	public String getDataStoreKey() {
		return dataStoreKey;
	}
	
	/**
	 * Disconnect the client from the server.
	 */
	public void shutdown() {
		if (client != null) {
			client.close();
			// Clearing the client makes a repeated shutdown do nothing, and later searches return
			// empty responses.
			client=null;
			LOGGER.info("Disconnect from the server " + Arrays.toString(this.getIpList()) + " on the cluster " + clusterName );
		}
	}
	

	/**
	 * Search the index
	 * @return
	 */
	public DataStoreSearchResponse search(DataStoreQuery query, int from, int size) { 
				
			// This response is returned even when no search runs, so callers get an empty response
			// rather than null.
			DataStoreSearchResponseImpl ret = new DataStoreSearchResponseImpl();
			
			FilterBuilder[] filters = null;
			int filteridx = 0;
			// Each filter string becomes a query-string filter; all of them are joined with AND
			// below.
			if (query.getFilterStringList() != null && query.getFilterStringList().size() > 0){
				filters = new FilterBuilder[query.getFilterStringList().size()];
				for (String filter : query.getFilterStringList()) {
					filters[filteridx++] = FilterBuilders.queryFilter
						    (QueryBuilders.queryString(filter));
				}
			}

			FilteredQueryBuilder queryBuilder = null;
			
			// a query string is required to build the query
			if ( StringUtils.isNotEmpty(query.getQueryString())) {
				if (filters != null) {
					queryBuilder = QueryBuilders.filteredQuery(
						    QueryBuilders.queryString(query.getQueryString()),
						    FilterBuilders.andFilter(filters));
				} else {
					// A null filter runs the query string unfiltered.
					queryBuilder = QueryBuilders.filteredQuery(
						    QueryBuilders.queryString(query.getQueryString()),
						    null);
				}
			}

			// With an empty query string or no client, nothing is sent and the empty response is
			// returned.
			if (client != null && queryBuilder != null) {
				SearchResponse resp = null;
				// request the given fields, or all mapped fields in track mode
				if (query.getFieldList() != null) {
					// The key field is always requested, because hits without a key value are
					// dropped below.
					resp = client.prepareSearch(indexList).setTypes(indexTypeList)
							.setFrom(from).setSize(size).setQuery(queryBuilder).
							addField(dataStoreKey).
							addFields(query.getFieldList()).
							execute().actionGet();
				}else {
					resp = client.prepareSearch(indexList).setTypes(indexTypeList)
							.setFrom(from).setSize(size).setQuery(queryBuilder).addField(dataStoreKey).
							addFields(dataStoreMappings).
							execute().actionGet();
						
				}
					
				if (resp != null) {
					// The total counts all matches, not only this page: 250 matches with size 50
					// give a total of 250 but only 50 hits.
					if (resp.getHits() != null && resp.getHits().totalHits() != 0) {
						ret.setTotalRecords(resp.getHits().getTotalHits());
						// A page past the last match holds no hit, and so gives no data source.
						if (resp.getHits().getHits().length > 0)
							ret.setDataSource(
							    // fetch only the first because all the records have the same dataSource
							    resp.getHits().getAt(0).getType());
					} else {
						ret.setTotalRecords(0L);
					}

					if(query.getFieldList() != null) { 
							
						String [] fieldList = query.getFieldList();
						for(SearchHit hit : resp.getHits()) {
							
							String dataKey = getRespValue(hit, dataStoreKey);
							// Hits without a key value are skipped, so fewer records than hits may
							// be returned.
							if (dataKey == null) continue;
							DataStoreRecordImpl rec = new DataStoreRecordImpl();						
							for (String fieldName : fieldList){
								// A requested field missing from the hit is stored as null;
								// metadata names such as "_id" are answered from the hit itself.
								rec.setField(fieldName, getRespValue(hit, fieldName));
							}
							ret.addSearchResultRecord(dataKey, rec);
						}					
					} else { // Track mode - set everything
						for(SearchHit hit : resp.getHits()) {
							
							String dataKey = getRespValue(hit, dataStoreKey);
							if (dataKey == null) continue;
							DataStoreRecordImpl rec = new DataStoreRecordImpl();						
							// Track mode copies whatever fields the hit returned, then adds the
							// metadata values.
							for (String fieldName : hit.getFields().keySet()){
								rec.setField(fieldName, getRespValue(hit, fieldName));
							}
							// Metadata is not part of the hit fields, so it is set separately;
							// "_score" is stored as text, for example "1.5".
							for (String fieldName : metadata) {
								rec.setField(fieldName, getRespMetadataValue(hit,fieldName)); 
							}
							ret.addSearchResultRecord(dataKey, rec);
						}
					}
				}
			}
			return ret;
	}
	
	/**
	 * Return all records of the index
	 * @return
	 */
	public DataStoreSearchResponse search() {
		DataStoreSearchResponseImpl ret = new DataStoreSearchResponseImpl();
		if (client != null) {
			SearchRequestBuilder srb = client.prepareSearch(indexList)
					.setTypes(indexTypeList).setQuery(QueryBuilders.queryString("*:*")).
					addField(dataStoreKey).addFields(dataStoreMappings).setSize(Integer.MAX_VALUE);
				SearchResponse resp = srb.execute().actionGet();
				if (resp != null) {
					if (resp.getHits() != null && resp.getHits().totalHits() != 0) {
						ret.setTotalRecords(resp.getHits().getTotalHits());
						ret.setDataSource(
					// fetch only the first because all the records have the same dataSource
									resp.getHits().getAt(0).getType());
					} else {
						ret.setTotalRecords(0L);
					}
					
					// Unlike track mode in the paged search, no metadata fields are added here.
					for(SearchHit hit : resp.getHits()) {
						
						String dataKey = getRespValue(hit, dataStoreKey);
						if (dataKey == null) continue;
						DataStoreRecordImpl rec = new DataStoreRecordImpl();						
						for (String fieldName : hit.getFields().keySet()){
							rec.setField(fieldName, getRespValue(hit, fieldName));
						}
						ret.addSearchResultRecord(dataKey, rec);
					}
				}
		}
		return ret;
	}

	private String getRespValue(SearchHit hit, String fieldName){
		
		// Metadata names take precedence, so "_id" returns the hit id. A blank metadata value
		// falls through to the field lookup.
		String metadataValue = getRespMetadataValue(hit, fieldName);
		if(StringUtils.isNotBlank(metadataValue)){
			return metadataValue;
		}
		
		SearchHitField hf = hit.field(fieldName);
		if (hf == null) {
			LOGGER.info("Search hit field is null." );
			return null;
		}
		List<Object> vl = hf.getValues();
		if (vl == null || vl.size() == 0){
			return null;
		} else {
			// Only the first value of a multi-valued field is kept: ["a","b"] gives "a".
			Object fl = vl.get(0);
			if(fl == null){
				return null;
			} else {
				return fl.toString();
			}
		}				
		
	}
	
	/**
	 * Exact, case-sensitive name matching; fieldName must not be null. Any other name gives null.
	 */
	private String getRespMetadataValue(SearchHit hit, String fieldName){
		/* Metadata is stored outside of _source in ES
		 * so this must be quizzed by name
		 */
		if(fieldName.compareTo("_id") == 0) return hit.id();
		if(fieldName.compareTo("_index") == 0) return hit.getIndex();
		if(fieldName.compareTo("_type") == 0) return hit.getType();
		// Float.toString renders the score, for example 0.5f as "0.5".
		if(fieldName.compareTo("_score") == 0) return Float.toString(hit.getScore()); 	
		return null;
				
	}
	
	@SuppressWarnings("unused")
	private String getRespSourceValue(Map<String, Object> source, String fieldName){
		Object value = source.get(fieldName);
		if (value != null) {
			return value.toString();
		}
		return null;			
	}
	@SuppressWarnings("unused")
	private String getRespFieldValue(Map<String, SearchHitField> fields, String fieldName){
		SearchHitField hf = fields.get(fieldName);
		if (hf == null) {
			return null;
		} else {
			List<Object> vl = hf.getValues();

			if (vl == null || vl.size() == 0){
				return null;
			}
			else{
				Object fl = vl.get(0);
				if(fl == null){
					return null;
				}
				else{
					return fl.toString();
				}
			}
		}
		
	}

	@Override
	public String[] getIpList() {
		return this.ipList;
	}

	@Override
	public String getServerClusterName() {
		return this.clusterName;
	}

	@Override
	public String[] getIndexList() {
		return this.indexList;
	}

	@Override
	public String[] getIndexTypeList() {
		return this.indexTypeList;
	}

	@Override
	public String[] getDataStoreMappings() {
		return dataStoreMappings;
	}


	
	@Override
	public int getPort() {
		return port;
	}
}
