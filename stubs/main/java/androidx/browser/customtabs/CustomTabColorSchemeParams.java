// Stand-in for androidx.browser (not on Maven Central): the toolbar colour of a custom tab.
package androidx.browser.customtabs;

public final class CustomTabColorSchemeParams
{
    final Integer toolbarColor;

    CustomTabColorSchemeParams(final Integer toolbarColor)
    {
        this.toolbarColor = toolbarColor;
    }

    public static final class Builder
    {
        private Integer mToolbarColor;

        /**
         * Unlike the library's builder, this one sets only the toolbar colour.
         */
        public Builder setToolbarColor(final int color)
        {
            mToolbarColor = color;
            return this;
        }

        public CustomTabColorSchemeParams build()
        {
            return new CustomTabColorSchemeParams(mToolbarColor);
        }
    }
}
