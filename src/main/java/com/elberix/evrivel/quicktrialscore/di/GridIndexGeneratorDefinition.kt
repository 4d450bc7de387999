/*
 * Koin definition that constructs a DefaultGridIndexGenerator with no arguments, exposed as the
 * GridIndexGenerator interface.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.grid.DefaultGridIndexGenerator
import com.elberix.evrivel.quicktrialscore.grid.GridIndexGenerator
import org.koin.core.definition.Definition

internal val GridIndexGeneratorDefinition: Definition<GridIndexGenerator> = { DefaultGridIndexGenerator() }
