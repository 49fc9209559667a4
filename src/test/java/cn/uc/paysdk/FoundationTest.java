/*
 * Robolectric tests of pieces the pay flow builds on. They cover ReflectUtils' static and instance
 * calls and its errors, how PayResult reads the status from an Alipay result string,
 * PhoneValidator's number and operator checks, and OrderDb calls given a null trade id.
 */
package cn.uc.paysdk;

import cn.uc.paysdk.config.PayConfig;
import cn.uc.paysdk.core.pay.PayResult;
import cn.uc.paysdk.core.sync.db.OrderDb;
import cn.uc.paysdk.core.utils.ReflectUtils;
import cn.uc.paysdk.lib.utils.PhoneValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void reflectUtilsCallsStaticAndInstanceMembers() {
        // valueOf is static, so the Class target makes call pass a null receiver.
        assertEquals("12", ReflectUtils.invoke(String.class, "valueOf", new Class[]{int.class}, new Object[]{12}));
        // found by name and count: the overload that takes a char sequence, not the one of a char
        assertEquals(Boolean.TRUE, ReflectUtils.invoke("abc", "contains", new Object[]{"bc"}));
        // indexOf has one-argument overloads for int and String. The int overload rejects a String
        // with IllegalArgumentException, so the loop goes on until the String one returns 1.
        assertEquals(1, ReflectUtils.invoke("abc", "indexOf", new Object[]{"bc"}));
        // NONE is not a field of Integer, so the lookup falls through to MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, ReflectUtils.getStaticField(Integer.class, new String[]{"NONE", "MAX_VALUE"}));
        assertNull(ReflectUtils.getStaticField(Integer.class, new String[]{"NONE"}));
        try {
            // No method has this name, so the loop ends and invoke throws a RuntimeException that
            // wraps NoSuchMethodException.
            ReflectUtils.invoke("abc", "noSuchMethod", new Object[0]);
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            ReflectUtils.invoke(Integer.class, "parseInt", new Class[]{String.class}, new Object[]{"x"});
            fail();
        } catch (RuntimeException expected) {
            // call unwraps the InvocationTargetException, so the parse error is the direct cause.
            assertTrue(expected.getCause() instanceof NumberFormatException);
        }
    }

    @Test
    public void payResultReadsTheStatusOfAnAlipayResult() {
        assertEquals("9000", new PayResult("resultStatus={9000};memo={};result={ok}").statusCode);
        // Here resultStatus comes after memo, so the status is found by its key, not by its
        // position.
        assertEquals("6001", new PayResult("memo={x};resultStatus={6001};result={}").statusCode);
        // A string without the key and a null string both give an empty status, not null or an
        // exception.
        assertEquals("", new PayResult("nothing").statusCode);
        assertEquals("", new PayResult(null).statusCode);
    }

    @Test
    public void phoneValidatorKnowsEachOperatorsPrefixes() {
        // Eleven digits that start with 1 and then 3 to 9 pass. Ten digits, or a leading 2, fail.
        assertTrue(PhoneValidator.isMobileNumber("13912345678"));
        assertFalse(PhoneValidator.isMobileNumber("1391234567"));
        assertFalse(PhoneValidator.isMobileNumber("23912345678"));
        assertTrue(PhoneValidator.matches("CM", "13912345678"));
        assertTrue(PhoneValidator.matches("CM", "18812345678"));
        // 130 is only in the CU pattern, so CM rejects it and CU accepts it.
        assertFalse(PhoneValidator.matches("CM", "13012345678"));
        assertTrue(PhoneValidator.matches("CU", "13012345678"));
        assertTrue(PhoneValidator.matches("CU", "18612345678"));
        assertTrue(PhoneValidator.matches("CT", "18912345678"));
        assertFalse(PhoneValidator.matches("CT", "13912345678"));
        // Any operator other than CM, CU or CT gives false.
        assertFalse(PhoneValidator.matches("", "13912345678"));
        assertFalse(PhoneValidator.matches("CM", null));
    }

    @Test
    public void orderDbIgnoresANullTradeId() {
        PayConfig.context = RuntimeEnvironment.getApplication();
        // Every call gets a null trade id. None may throw, and the last two asserts show that
        // nothing was stored.
        OrderDb.addOrder(null, "t", "");
        OrderDb.updateStatus(null, "02");
        OrderDb.syncOrder(null);
        assertFalse(OrderDb.savePending(null));
        assertNull(OrderDb.getStatus(null));
    }
}
