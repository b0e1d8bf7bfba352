/*
 * Checks that X509TrustManagerJavaxWrapper adapts an old-style trust manager, whose checks return
 * a boolean, to javax-style checks that either return normally or throw CertificateException. It
 * also checks that unWrap hands back the very instance it wraps.
 */
package com.ibm.net.ssl;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class X509TrustManagerJavaxWrapperTest
{
    /** An old-API trust manager that answers as it is told. */
    static class Answering implements X509TrustManager
    {
        /**
         * Both checks read this field, and it starts false, so the test sets it before each pair
         * of calls.
         */
        boolean answer;

        public boolean isClientTrusted(X509Certificate[] chain)
        {
            return answer;
        }

        public boolean isServerTrusted(X509Certificate[] chain)
        {
            return answer;
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }

    @Test
    public void wrapperAnswersAsTheOldTrustManager() throws Exception
    {
        Answering old = new Answering();
        X509TrustManagerJavaxWrapper wrapper = new X509TrustManagerJavaxWrapper(old);
        assertSame(old, wrapper.unWrap());

        old.answer = true;
        wrapper.checkClientTrusted(new X509Certificate[0], "RSA");
        wrapper.checkServerTrusted(new X509Certificate[0], "RSA");

        // With false, each check must throw CertificateException; fail() runs only if the call
        // returns normally.
        old.answer = false;
        try {
            wrapper.checkClientTrusted(new X509Certificate[0], "RSA");
            fail();
        } catch (CertificateException e) {
        }
        try {
            wrapper.checkServerTrusted(new X509Certificate[0], "RSA");
            fail();
        } catch (CertificateException e) {
        }
    }
}
