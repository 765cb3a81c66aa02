/*
 * Lazy builders for the config, the actor system and the root actor factory built on it. Each is
 * made once, on first use, and can be overridden.
 */
package sss.openstar.common.builders

import akka.actor.{ActorRefFactory, ActorSystem}
import com.typesafe.config.{Config, ConfigFactory}

trait ConfigBuilder {
  lazy val config: Config = ConfigFactory.load()
}

trait ActorSystemBuilder {
  lazy val actorSystem: ActorSystem = ActorSystem("openstar")
}

trait RootActorContextBuilder {
  self: ActorSystemBuilder =>
  implicit lazy val actorContext: ActorRefFactory = actorSystem
}
