/*
 * Runs plain unit checks on small library classes without launching the app. They cover the Kotlin
 * reflection member provider and filters, checked against kotlin's Map descriptor; Failures'
 * thrown messages; the RNCWebViewWrapper's layout, background and tag lookup; and BazaarPackage
 * equality. Each test builds its objects directly and needs nothing from the others.
 */
package com.seldedor.smartfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import billing.BazaarPackage;
import com.reactnativecommunity.webview.RNCWebView;
import com.reactnativecommunity.webview.RNCWebViewWrapper;
import errors.Failures;
import java.util.Map;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KCallable;
import kotlin.reflect.jvm.internal.KClassImpl;
import kotlin.reflect.jvm.internal.KFunctionImpl;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor;
import kotlin.reflect.jvm.internal.impl.name.Name;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import scope.ClassMemberProvider;
import scope.MemberFilter;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
  /**
   * Kotlin class descriptor for java.util.Map, reached by casting the KClass to KClassImpl; the
   * scope checks below take it as the owning class.
   */
  private static final ClassDescriptor MAP = ((KClassImpl<?>) JvmClassMappingKt.getKotlinClass(Map.class)).getDescriptor();

  /**
   * Finds the first Kotlin member of Map with the given name and returns its function descriptor,
   * so overloads resolve to whichever getMembers lists first. A missing name fails the test with
   * that name as the message.
   */
  private static SimpleFunctionDescriptor mapFunction(String name) {
    for (KCallable<?> member : JvmClassMappingKt.getKotlinClass(Map.class).getMembers()) {
      if (member.getName().equals(name)) return (SimpleFunctionDescriptor) ((KFunctionImpl) member).getDescriptor();
    }
    throw new AssertionError(name);
  }

  @Test
  public void scopeProvidesNoMembersAndFiltersPlatformDependentFunctions() {
    ClassMemberProvider empty = ClassMemberProvider.EmptyMemberProvider.INSTANCE;
    assertTrue(empty.getConstructors(MAP).isEmpty());
    // The empty provider returns nothing even for a function Map really has.
    assertTrue(empty.getFunctions(Name.identifier("get"), MAP).isEmpty());
    assertTrue(MemberFilter.AcceptAll.INSTANCE.accept(MAP, mapFunction("getOrDefault")));
    // ExcludeAnnotated rejects getOrDefault but accepts get on the same class, while AcceptAll
    // accepts getOrDefault, so the difference comes from the member and not the owner.
    assertFalse(MemberFilter.ExcludeAnnotated.INSTANCE.accept(MAP, mapFunction("getOrDefault")));
    assertTrue(MemberFilter.ExcludeAnnotated.INSTANCE.accept(MAP, mapFunction("get")));
  }

  @Test
  public void failuresThrowTheMessageOrTheDefault() {
    assertEquals("boom", assertThrows(IllegalStateException.class, () -> Failures.fail("boom")).getMessage());
    // With 1 as the second argument, the given message is replaced by the fixed text "should not
    // be called".
    assertEquals("should not be called",
        assertThrows(IllegalStateException.class, () -> Failures.failOrDefault("boom", 1, null)).getMessage());
    // With 2, the given message "boom" is kept.
    assertEquals("boom", assertThrows(IllegalStateException.class, () -> Failures.failOrDefault("boom", 2, null)).getMessage());
  }

  @Test
  public void webViewHostHoldsTheViewOnATransparentBackground() {
    RNCWebView webView = new RNCWebView(RuntimeEnvironment.getApplication());
    RNCWebViewWrapper host = new RNCWebViewWrapper(RuntimeEnvironment.getApplication(), webView);
    assertSame(webView, host.getWebView());
    // Building the wrapper with a web view adds that view as its child.
    assertSame(host, webView.getParent());
    assertEquals(Color.TRANSPARENT, Shadows.shadowOf(webView).getBackgroundColor());
    host.setId(42);
    // The tag lookup goes from the web view to its parent wrapper, so it returns the wrapper's id
    // (42) while attached and -1 once removeAllViews detaches it.
    assertEquals(42, RNCWebViewWrapper.getReactTagFromWebView(webView));
    host.removeAllViews();
    assertEquals(-1, RNCWebViewWrapper.getReactTagFromWebView(webView));
  }

  @Test
  public void bazaarPackagesAreEqualOnlyWhenNameAndVersionMatch() {
    assertEquals(new BazaarPackage("com.farsitel.bazaar", 5), new BazaarPackage("com.farsitel.bazaar", 5));
    assertEquals(new BazaarPackage("a", 5).hashCode(), new BazaarPackage("a", 5).hashCode());
    // Equality needs both the package name and the version to match; changing either one alone
    // breaks it.
    assertNotEquals(new BazaarPackage("com.farsitel.bazaar", 5), new BazaarPackage("com.farsitel.bazaar", 6));
    assertNotEquals(new BazaarPackage("com.farsitel.bazaar", 5), new BazaarPackage("com.farsitel.bazaar.tv", 5));
  }
}
