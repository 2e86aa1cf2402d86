package com.dorravio.simchanger;

/**
 * <p>
 * プロジェクト全体の定義的リソースのクラスです。
 * </p>
 */

public final class Manifest {

    /**
     * Manifest.xmlで定義されている Permission のデフォルトを上書きするもの。 ManifestにはIntentFilterとして定義する代わりに、
     * uses-permissionと独自のpermissionで登録する。 通常は、APPLICATION_PACKAGE_NAME +
     * ".permission.C2D_MESSAGE"
     */
    public static final class permission {
        /**
         * This is a literal string, so it does not follow a change of the package name.
         */
        public static final java.lang.String C2D_MESSAGE = "com.dorravio.simchanger.permission.C2D_MESSAGE";
    }
}
