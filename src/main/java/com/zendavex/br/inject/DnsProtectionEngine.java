// TODO(issue 7): behaviour
package com.zendavex.br.inject;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

/** Resolução dos hosts de stream pelo modo de DNS escolhido em "Proteção de Rede". */
public final class DnsProtectionEngine {
    private DnsProtectionEngine() { }

    /** A própria URL quando a proteção está desligada. */
    public static String protectUrl(Context context, String url) { return url; }
    public static void prefetchUrl(Context context, String url) { }
    /** Chamado na thread de UI: assíncrono. */
    public static void prefetchServerBase(Context context, String serverBase) { }
    /** Cabeçalhos das requisições de stream (pode levar Host). */
    public static Map<String, String> requestHeaders() { return Collections.emptyMap(); }
    public static void invalidateStickyResolution() { }
    public static String getLastOriginalHostForTests() { return null; }
}
