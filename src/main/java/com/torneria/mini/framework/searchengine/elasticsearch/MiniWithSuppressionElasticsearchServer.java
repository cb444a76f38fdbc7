/*
 * Runs Elasticsearch string queries over a set of indexes and types, and drops every result whose
 * key also turns up in a hit of a separate suppression type. The constructor adds the suppression
 * index and type to the lists that get searched, then opens a transport client. When the caller
 * passes types, it also reads the cluster state through getMappings and getLeafNames to collect
 * the sorted, dotted leaf field names of those types. search(query, from, size) merges hits by key
 * in hit order, removes suppressed keys and cuts the result to size, while search() fetches every
 * hit with its key and the mapped fields. After shutdown nulls the client, both searches return a
 * new response without running a query.
 */
package com.torneria.mini.framework.searchengine.elasticsearch;

import com.torneria.mini.framework.data.queries.datastore.DataStoreQuery;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreRecord;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreRecordImpl;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreSearchResponse;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreSearchResponseImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.hppc.cursors.ObjectCursor;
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

// A server delegating ElasticSearch Search API, where suppression index and suppression index type will also be searched,
// and any records found in index referenced by suppressionIndex and suppressionIndexType will be filtered out.
public final class MiniWithSuppressionElasticsearchServer 
implements DataStoreElasticsearchServer
{
	private static final Logger   LOGGER             = LoggerFactory.getLogger(MiniWithSuppressionElasticsearchServer.class);
	/**
	 * Created in the constructor and set to null by shutdown; each search checks it before sending
	 * a request.
	 */
	private              TransportClient client               = null;
	private              String[]        ipList               = null;
	private	             int             port                 = 9300;
	private              String          clusterName          = null;
	/**
	 * The caller's indexes, plus the suppression index when its name is not blank; every
	 * prepareSearch sends this array as is.
	 */
	private              String[]        indexList            = null;
	/**
	 * The caller's types, plus the suppression type when its name is not blank; its length also
	 * scales the page size in search(query, from, size).
	 */
	private              String[]        indexTypeList        = null;
	/**
	 * Built from indexTypeList, suppression type included, so getMappings also collects the
	 * suppression type's fields.
	 */
	private              HashSet<String> indexTypeSet         = null;
	private              String          dataStoreKey         = null;
	/**
	 * The names getRespMetadataValue answers from the hit itself; search copies all four onto each
	 * record built from a hit source.
	 */
	private static final String[]  metadata = { "_id", "_index", "_type", "_score" };
	private final String                    suppressionIndex;
	private final String                    suppressionType;
	/**
	 * Starts as an empty array, so getDataStoreMappings returns an empty array and not null when
	 * no types are passed.
	 */
	private              String[]        dataStoreMappings    = new String[0];

	/**
	 *
	 * Basic constructor
	 *
	 * @param ips list of Node IP addresses in the cluster
	 * @param port  default port number
	 * @param cluster cluster name
	 * @param indexes data store index list
	 * @param indexType data store index type
	 *
	 */
	public MiniWithSuppressionElasticsearchServer(final String[] ips, int port, 
			String cluster, String[] indexes, String[] indexType,
			final String suppressionIndex, final String suppressionType,
            String key)
	{
		this.ipList = ips;
		this.port = port;
		this.clusterName = cluster;
		this.dataStoreKey = key;

        this.suppressionIndex = suppressionIndex;
        this.suppressionType = suppressionType;

        // ArrayUtils.add returns a new array with the name at the end; for example {"a","b"} plus
        // "s" gives {"a","b","s"}, and the caller's array is left unchanged.
        if(StringUtils.isNotBlank(suppressionIndex))
            this.indexList = (String[]) ArrayUtils.add(indexes, suppressionIndex);
        else
            this.indexList = indexes;

        if(StringUtils.isNotBlank(suppressionType))
            this.indexTypeList = (String[]) ArrayUtils.add(indexType, suppressionType);
        else
            this.indexTypeList = indexType;

        // The type set must exist before getMappings runs below, because that method reads it.
        this.indexTypeSet = new HashSet<>();
        for(final String type : indexTypeList)
            this.indexTypeSet.add(type);

		// With sniffing on, the client can find further cluster nodes from the given addresses;
		// the cluster name must match the cluster for the client to join it.
		Settings settings = ImmutableSettings.settingsBuilder().put("client.transport.sniff", true)
				.put("cluster.name", cluster).build();

		if (this.client == null)
		{
			this.client = new TransportClient(settings);
			for (String ip : ips)
			{
				// Every address uses the same port.
				this.client.addTransportAddress(new InetSocketTransportAddress(ip, port));
			}
			MiniWithSuppressionElasticsearchServer.LOGGER.info("Connect to the server " + Arrays.toString(ips) + " on the cluster " + cluster);

			// The check uses the caller's type array, without the suppression type. With no types
			// passed, dataStoreMappings stays empty. A failing state request closes the client
			// before it leaves the constructor.
			if (indexType.length > 0)
			{
				try {
					// Needs both the client and indexTypeSet, which is why it runs last in the
					// constructor.
					this.dataStoreMappings = getMappings();
				} catch (RuntimeException e) {
					this.client.close();
					throw e;
				}
			}
		}

	}

	//--------- constructor of the class ends here -------------------

	String[] getMappings()
	{
		// The set removes field names shared by several types or indexes; the names are sorted at
		// the end so their order stays stable.
		HashSet<String> mappingSet = new HashSet<String>();

		// A blocking cluster state request; if it fails, the exception reaches the constructor's
		// catch.
		ClusterStateResponse esr = client.admin().cluster().prepareState().execute().actionGet();
		ClusterState cluster = esr.getState();
		MetaData metaData = cluster.getMetaData();
		ImmutableOpenMap<String, IndexMetaData> indexMap = metaData.indices();

		// Walks every index in the cluster, not only indexList, so a matching type name in any
		// index adds its fields.
		for ( ObjectCursor<IndexMetaData> inMetaData : indexMap.values() )
		{
			ImmutableOpenMap<String,MappingMetaData> typeMap = inMetaData.value.getMappings();

			for ( ObjectCursor<String> typeName : typeMap.keys() )
			{
				if (indexTypeSet.contains(typeName.value))
				{

					MappingMetaData metad = typeMap.get(typeName.value);
					if (metad != null)
					{
						Map<String, Object> structure;
						try
						{
							// When parsing throws an IOException, the catch below prints it and
							// this type adds no fields.
							structure = metad.getSourceAsMap();
							// A type without properties adds no field; the other types still do.
							if (structure == null) {
								continue;
							}

							// Example: properties {name:{type:string},
							// addr:{properties:{city:{type:string}}}} gives the names "name" and
							// "addr.city".
							Map<String, Object> props = (Map<String, Object>) structure.get("properties");
							if (props != null) {
								HashSet<String> typeMappingList = getLeafNames(props, null);
								mappingSet.addAll(typeMappingList);
							} else {
								continue;
							}

						}  catch (IOException e) {
							e.printStackTrace();
						}
					}

				}
			}

		}

		ArrayList<String> mappingList = new ArrayList<String>(mappingSet);
		Collections.sort(mappingList);

		return mappingList.toArray(new String[0]);
	}

	/**
	 * Turns a properties map into dotted leaf names, recursing into object fields; a null prefix
	 * marks the top level.
	 */
	private HashSet<String> getLeafNames(Map<String, Object> props, String prefix)
	{
		HashSet<String> names = new HashSet<String>();

		Set<String> keys = props.keySet();
		if (keys != null)
		{
			for (String key : keys)
			{
				// A key that is literally "properties" is a nesting marker, not a field.
				if (StringUtils.equals(key,"properties")) continue;

				Map<String, Object> fields = (Map<String, Object>) props.get(key);
				// A blank prefix means top level, so the key is used alone; otherwise, for
				// example, prefix "addr" and key "city" give "addr.city".
				String curPrefix = StringUtils.isBlank(prefix)?key:prefix + "." + key;

				// An object field holds its own properties map and is walked with the longer
				// prefix; any other field, even one whose mapping only has a type, counts as a
				// leaf.
				if (fields.containsKey("properties"))
				{
					names.addAll(getLeafNames((Map<String, Object>) fields.get("properties"), curPrefix));
				}
				else
				{
					names.add(curPrefix);
				}
			}
		}

		return names;
	}

	@Override
	public String getDataStoreKey() {
		return dataStoreKey;
	}


	@Override
	public String[] getDataStoreMappings()
	{
		return dataStoreMappings;
	}

	@Override
	public void shutdown()
	{
		if (this.client != null)
		{
			this.client.close();
			this.client = null;
			LOGGER.info("Disconnect from the server " + Arrays.toString(this.getIpList()) + " on the cluster " + this.clusterName);
		}
	}

	/**
	 * Builds a filtered query, asks for a page scaled by the number of types, merges hits that
	 * share a key into one record, drops suppressed keys and keeps the first size keys in hit
	 * order.
	 */
	@Override
	public DataStoreSearchResponse search(final DataStoreQuery query, int from,int size)
	{

		final DataStoreSearchResponseImpl ret = new DataStoreSearchResponseImpl();

		// Terminology: Response record <=> SearchHitField; Return record <=> DataStoreRecordImpl
        // DataStoreKey must always be included; If multiple SearchHits have the same DataStoreKey, we need to merge them
		final Map<String,List<DataStoreRecord>> retRecs = new LinkedHashMap<String,List<DataStoreRecord>>();
		DataStoreRecordImpl  rec     = null;
		List<DataStoreRecord> recList = null;
        final Set<String> supprSet = new HashSet<String>();

        FilterBuilder[] filters = null;
        int filteridx = 0;

        // Each filter string becomes a query_string used as a filter, and all of them are joined
        // with an and filter below.
        if (query.getFilterStringList() != null && query.getFilterStringList().size() > 0) {
            filters = new FilterBuilder[query.getFilterStringList().size()];
            for (String filter : query.getFilterStringList())
            {
                filters[filteridx++] = FilterBuilders.queryFilter(QueryBuilders.queryString(filter));
            }
        }

        FilteredQueryBuilder queryBuilder = null;
        // An empty query string leaves queryBuilder null, so no request is sent even when filters
        // are present, and the new response is returned as is.
        if (StringUtils.isNotEmpty(query.getQueryString())) {
            if (filters != null) {
                queryBuilder = QueryBuilders.filteredQuery(QueryBuilders.queryString(query.getQueryString()), FilterBuilders.andFilter(filters));
            }
            else {
                // Without filter strings, the query goes in with a null filter.
                queryBuilder = QueryBuilders.filteredQuery(QueryBuilders.queryString(query.getQueryString()), null);
            }
        }

		if ((this.client != null) && (queryBuilder != null))
		{
			SearchResponse resp = null;

			if (query.getFieldList() != null)
			{
				// Example: size 10 over two caller types plus the suppression type asks for 30
				// hits; merging and suppression shrink them, and the result is then cut back to at
				// most 10 keys.
				resp = this.client.prepareSearch(this.indexList)
					.setTypes(this.indexTypeList)
					.setFrom(from)
					.setSize(size * this.indexTypeList.length)
					.setQuery(queryBuilder)
					.addField(this.dataStoreKey)
					.addFields(query.getFieldList())
					.execute().actionGet();
			}
			else
			{
				// No fields are requested here, so hits are keyed by their id at the keying step
				// below and filled from their source.
				resp = this.client.prepareSearch(this.indexList)
					.setTypes(this.indexTypeList)
					.setFrom(from)
					.setSize(size * this.indexTypeList.length)
					.setQuery(queryBuilder)
					.execute()
					.actionGet();
			}

			if (resp != null)
			{
                for (final SearchHit hit : resp.getHits())
                {
                    // With stored fields present, a hit is keyed by the value of the data store key
                    // field, else by its id. A hit lacking that value is dropped.
                    String dataKey = (hit.getFields() != null && hit.getFields().size() > 0)
                        ? getRespValue(hit, this.dataStoreKey) : hit.id();
                    if (dataKey == null) {
                        continue;
                    }

                    // Suppression matches on that key across all searched indexes. A suppression
                    // hit removes any record already collected under that key, and the set blocks
                    // later hits with the same key, so the result does not depend on hit order.
                    if (hit.getType().equals(this.suppressionType)) {
                        supprSet.add(dataKey);
                        retRecs.remove(dataKey);
                        continue;
                    }
                    else if (supprSet.contains(dataKey)) {
                        continue;
                    }

                    // A later hit with a known key reuses the first record, so its fields merge
                    // into it and overwrite fields that have the same name.
                    if (retRecs.containsKey(dataKey))
                    {
                        rec = (DataStoreRecordImpl) retRecs.get(dataKey).get(0);
                    } else {
                        rec = new DataStoreRecordImpl();
                    }

                    if (hit.getFields() != null && hit.getFields().size() > 0)
                    {
                        String[] fieldList = query.getFieldList();
                        for (final String fieldName : fieldList) {
                            rec.setField(fieldName, getRespValue(hit, fieldName));
                        }

                        // Putting an existing key again keeps its place in the LinkedHashMap,
                        // because re-insertion does not change insertion order.
                        recList = new ArrayList<DataStoreRecord>();
                        recList.add(rec);
                        retRecs.put(dataKey, recList);
                    }

                    // This block and the one above can both run for the same hit, each adding
                    // fields to the same record.
                    if (hit.getSource() != null && hit.getSource().size() > 0) {
                        for (final String fieldName : hit.getSource().keySet()) {
                            rec.setField(fieldName, getRespSourceValue(hit.getSource(), fieldName));
                        }

                        // The metadata of the latest merged hit overwrites that of earlier ones;
                        // for example, _type ends up as the last hit's type.
                        for (final String fieldName : metadata) {
                            rec.setField(fieldName, getRespMetadataValue(hit, fieldName));
                        }

                        recList = new ArrayList<DataStoreRecord>();
                        recList.add(rec);
                        retRecs.put(dataKey, recList);
                    }
                }

                // Example: size 10 with 14 keys copies the first 10 keys, in hit order, into the
                // response's own map, and the total becomes 10, not the number of hits.
                if (retRecs.size() > size) {
                    final Map<String,List<DataStoreRecord>> retRecords = ret.getResponseRecordsList();

                    int i = 0;
                    for (final String key : retRecs.keySet())
                    {
                        if (++i > size) break;

                        recList = retRecs.get(key);
                        retRecords.put(key, recList);
                    }

                    ret.setTotalRecords(retRecords.size());
                }
                else {
                    // At or under size, the whole map is handed over and the total is the number
                    // of distinct kept keys.
                    ret.setResponseRecordsList(retRecs);
                    ret.setTotalRecords(retRecs.size());
                }

				if ((resp.getHits() !=  null) && (resp.getHits().getHits().length > 0))
				{
					// The data source is the type of the first raw hit, which may be a suppression
					// hit or a hit that was later dropped.
					ret.setDataSource(resp.getHits().getAt(0).getType());
				}

				// Logs every merged record, including any left out by the size cut.
				for (final String key : retRecs.keySet())
				{
					LOGGER.debug(retRecs.get(key).toString());
				}

			}

		}

        return ret;
    }

	/**
	 * Fetches up to Integer.MAX_VALUE hits of a match-all query string with the key and every
	 * mapped field; suppression hits are read like any other hit here.
	 */
	@Override
	public DataStoreSearchResponse search()
	{
		final DataStoreSearchResponseImpl ret = new DataStoreSearchResponseImpl();

		if (this.client != null)
		{
			SearchRequestBuilder srb = this.client.prepareSearch(this.indexList)
				.setTypes(this.indexTypeList)
				.setQuery(QueryBuilders.queryString("*:*"))
				.addField(this.dataStoreKey)
				.addFields(this.dataStoreMappings)
				.setSize(Integer.MAX_VALUE);
			SearchResponse resp = srb.execute().actionGet();
			if (resp != null)
			{
				if ((resp.getHits() ==  null) || (resp.getHits().totalHits() == 0))
				{
					ret.setTotalRecords(0L);
				}
				else
				{
					// The total is the cluster's hit count, so it also counts hits skipped below
					// for lacking a key.
					ret.setTotalRecords(resp.getHits().getTotalHits());

					ret.setDataSource(resp.getHits().getAt(0).getType());
				}

				for(final SearchHit hit : resp.getHits())
				{
					// If the key name is one of the metadata names, such as "_id", the value comes
					// from the hit itself.
					String dataKey = getRespValue(hit, this.dataStoreKey);
					if (dataKey == null) continue;
					final DataStoreRecordImpl rec = new DataStoreRecordImpl();

					// Copies every stored field the hit returned, keyed by field name.
					for (String fieldName : hit.getFields().keySet())
					{
						rec.setField(fieldName, getRespValue(hit, fieldName));
					}
					ret.addSearchResultRecord(dataKey, rec);
				}
			}
		}

		return ret;
	}


	/**
	 * Metadata names are answered first, so a stored field named "_id" is never read. Otherwise
	 * the method returns the first value of the stored field, for example "a" for [a, b], and null
	 * when the field, its values or its first value are missing.
	 */
	private String getRespValue(final SearchHit hit, final String fieldName)
	{
		final String metadataValue = getRespMetadataValue(hit, fieldName);
		if (StringUtils.isNotBlank(metadataValue)) return metadataValue;

		final SearchHitField hf = hit.field(fieldName);
		if (hf == null)
		{
			LOGGER.info("Search hit field is null.");
			return null;
		}

		final List<Object> vl = hf.getValues();
		if ((vl == null) || (vl.size() == 0)) return null;
		final Object fl = vl.get(0);
		if (fl == null)
		{
			return null;
		}
		return fl.toString();
	}

	/**
	 * compareTo equal to 0 is an exact, case-sensitive match; _score becomes a string through
	 * Float.toString, so 1.5f gives "1.5", and any other name gives null.
	 */
	private String getRespMetadataValue(final SearchHit hit, final String fieldName)
	{
		if (fieldName.compareTo("_id") == 0)
		{
			return hit.id();
		}
		else if (fieldName.compareTo("_index") == 0)
		{
			return hit.getIndex();
		}
		else if (fieldName.compareTo("_type") == 0)
		{
			return hit.getType();
		}
		else if (fieldName.compareTo("_score") == 0)
		{
			return Float.toString(hit.getScore());
		}

		return null;
	}

	/**
	 * Uses the value's toString, so a nested object becomes the map's text form, such as {city=x};
	 * a missing key or null value gives null.
	 */
	private String getRespSourceValue(final Map<String, Object> source, final String fieldName)
	{
		final Object value = source.get(fieldName);
		if (value != null) {
			return value.toString();
		}

		return null;
	}

	/**
	 * Returns the first value of the named field from a field map, or null when the field, its
	 * values or its first value are missing.
	 */
	private String getRespFieldValue(final Map<String, SearchHitField> fields, final String fieldName)
	{
		final SearchHitField hf = fields.get(fieldName);
		if (hf == null)
		{
			return null;
		}

		final List<Object> vl = hf.getValues();
		if ((vl == null) || (vl.size() == 0)) return null;
		final Object fl = vl.get(0);
		if (fl == null)
		{
			return null;
		}
		return fl.toString();
	}

	@Override
	public String[] getIpList() {
		// Returns the stored array itself, not a copy.
		return this.ipList;
	}

	@Override
	public String getServerClusterName() {
		return this.clusterName;
	}

	@Override
	public String[] getIndexList() {
		// Includes the suppression index when one was given.
		return this.indexList;
	}

	@Override
	public String[] getIndexTypeList() {
		// Includes the suppression type when one was given, so its length counts that type.
		return this.indexTypeList;
	}

	@Override
	public int getPort() {
		return this.port;
	}

    public String getSuppressionIndex() {
        // Returns the name as passed, which may be blank; in that case nothing was added to the
        // searched indexes.
        return suppressionIndex;
    }

    public String getSuppressionType() {
        return suppressionType;
    }
}
