/*
 * Checks, through Jackson, that DataStoreRecordFieldType binds from lowercase field strings. Also
 * checks that its create method throws IllegalArgumentException for null, for a string that
 * differs only in letter case, and for a constant's own name.
 */
package com.torneria.mini.framework.data.record.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class DataStoreRecordFieldTypeTest {

	@Test
	public void jsonBindsFieldStringsToConstants() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		assertEquals(DataStoreRecordFieldType.ZIPCODE, mapper.readValue("\"zipcode\"", DataStoreRecordFieldType.class));
		assertEquals(DataStoreRecordFieldType.LHI_HOBBLES1, mapper.readValue("\"lhi_hobbies1\"", DataStoreRecordFieldType.class));
	}

	@Test
	public void createRefusesNullUnknownStringsAndConstantNames() {
		// "ZipCode" differs from the accepted "zipcode" only by case, so create is expected to
		// match case-sensitively.
		for (String value : new String[] {null, "ZipCode", "_ID"}) {
			try {
				DataStoreRecordFieldType.create(value);
				fail("accepted " + value);
			} catch (IllegalArgumentException expected) {
				// refused as it should be
			}
		}
	}
}
