/*
 * Wraps one fixed base address as a Function0, so the string constructor of ApiClient can use the
 * provider-based constructor.
 */
package app.api;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// 返回固定基础地址，供 [ApiClient] 的字符串构造器使用
public final class BaseUrlProvider extends Lambda<String> implements Function0<String> {
    public final String baseUrl;

    public BaseUrlProvider(final String baseUrl) {
        super(0);
        this.baseUrl = baseUrl;
    }

    @Override
    public final String invoke() {
        return this.baseUrl;
    }
}
