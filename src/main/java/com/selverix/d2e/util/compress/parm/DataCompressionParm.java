package com.selverix.d2e.util.compress.parm;

/**
 * Base of the parameters that go with a compression method.
 */
public class DataCompressionParm {
}
