package com.zendavex.br.inject;

/**
 * Pedaços de chave guardados ofuscados com XOR.
 */
public final class CfgKeyMaterial {

    private CfgKeyMaterial() {}

    // máscara XOR usada para decodificar as partes
    private static final byte[] xorKey = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };

    // partes da chave, codificadas com a máscara acima
    private static final int[] encodedPartA = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final int[] encodedPartB = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final int[] encodedPartC = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    static byte[] partA() {
        return xorDecode(encodedPartA);
    }

    static byte[] partB() {
        return xorDecode(encodedPartB);
    }

    static byte[] partC() {
        return xorDecode(encodedPartC);
    }

    /**
     * The output has the input's length, and each call returns a new array. The mask repeats every
     * xorKey.length bytes, and & 0xFF reads each mask byte as 0–255 before the XOR.
     */
    private static byte[] xorDecode(int[] enc) {
        byte[] out = new byte[enc.length];
        for (int i = 0; i < enc.length; i++) {
            out[i] = (byte) (enc[i] ^ (xorKey[i % xorKey.length] & 0xFF));
        }
        return out;
    }
}
