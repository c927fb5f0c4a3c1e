package com.ixlalio.flutterbookmarkplugin.ui.clip;

import androidx.lifecycle.ViewModel;

import e.n.w;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

/**
 * Creates ClipCollectViewModel on first read of the lazy value.
 */
public final class ClipCollectViewModelInitializer extends Lambda implements Function0<ViewModel> {
    public final Function0 $parameters;
    public final n.c.c.k.a $qualifier;
    public final w $this_viewModel;

    public ClipCollectViewModelInitializer(w owner, n.c.c.k.a qualifier, Function0 parameters) {
        super(0);
        this.$this_viewModel = owner;
        this.$qualifier = qualifier;
        this.$parameters = parameters;
    }

    @Override
    public final ViewModel invoke() {
        // Passes the owner and view model class with qualifier and parameters, which the activity
        // leaves null.
        return n.c.b.a.e.a.a.b(this.$this_viewModel, Reflection.getOrCreateKotlinClass(ClipCollectViewModel.class), this.$qualifier, this.$parameters);
    }
}
