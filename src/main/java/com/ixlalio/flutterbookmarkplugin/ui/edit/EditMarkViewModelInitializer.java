/*
 * Builds the function that EditMarkAct's lazy holder runs once to get its EditMarkViewModel.
 * invoke asks Koin, through the global context's root scope, for that view model tied to the given
 * owner, passing the optional qualifier and parameters straight through.
 */
package com.ixlalio.flutterbookmarkplugin.ui.edit;

import androidx.lifecycle.ViewModel;

import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.androidx.viewmodel.ext.android.ViewModelLazyKt;
import org.koin.core.context.GlobalContext;
import org.koin.core.qualifier.Qualifier;

public final class EditMarkViewModelInitializer extends Lambda<ViewModel> implements Function0<ViewModel> {
    public final Function0 parameters;
    public final Qualifier qualifier;
    public final ViewModelStoreOwner owner;

    public EditMarkViewModelInitializer(ViewModelStoreOwner owner, Qualifier qualifier, Function0 parameters) {
        // The arity 0 matches Function0, as invoke takes no arguments.
        super(0);
        this.owner = owner;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    @Override
    public final ViewModel invoke() {
        // getValue resolves the Koin lazy at once, so each call of invoke returns the view model
        // for this owner.
        return (ViewModel) ViewModelLazyKt.getLazyViewModelForClass(Reflection.getOrCreateKotlinClass(EditMarkViewModel.class), this.owner, GlobalContext.INSTANCE.get().getScopeRegistry().getRootScope(), this.qualifier, null, null, this.parameters).getValue();
    }
}
